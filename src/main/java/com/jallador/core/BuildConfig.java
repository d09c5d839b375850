package com.jallador.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.jallador.core";
  public static final String BUILD_TYPE = "release";
  /**
   * Base URL of the hosted API.
   */
  public static final String API_BASE_URL = "https://maker.example";
}
