package app.lorsaza.memo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.lorsaza.memo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "display";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "0.3.10";
  public static final boolean DISPLAY = true;
  public static final boolean MANAGED_POWER = false;
  public static final boolean OEM_SYSTEM = false;
  public static final String MEMO_URL = "https://www.memo-vendor.example";
  public static final String MEMO_DOWNLOAD_PAGE = "https://memo-vendor.example/memo/download";
}
