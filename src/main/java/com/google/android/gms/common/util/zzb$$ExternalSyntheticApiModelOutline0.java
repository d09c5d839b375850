/*
 * Static one-line helpers that build Android credential-provider service objects from their
 * arguments and read a per-class value from a cache object, so each caller makes one static call
 * instead of using the constructor or lookup directly; the methods keep no state and need no call
 * order.
 */
package com.google.android.gms.common.util;

import android.app.slice.Slice;
import android.os.Bundle;
import android.service.credentials.Action;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.BeginGetCredentialRequest;
import android.service.credentials.BeginGetCredentialResponse;
import android.service.credentials.CredentialEntry;


public final /* synthetic */ class zzb$$ExternalSyntheticApiModelOutline0 {
    /**
     * Empty body: calling this, m$1 or m$2 has no effect.
     */
    public static /* synthetic */ void m_3() {
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ Object m(ClassValue classValueCtorCache$cache$1, Class cls) {
        // Returns whatever the cache's get yields for cls, with no handling of its own.
        return classValueCtorCache$cache$1.get(cls);
    }

    public static /* synthetic */ Action m(Slice slice) {
        return new Action(slice);
    }

    public static /* synthetic */ BeginGetCredentialOption m(String str, String str2, Bundle bundle) {
        return new BeginGetCredentialOption(str, str2, bundle);
    }

    public static /* synthetic */ BeginGetCredentialRequest.Builder m() {
        return new BeginGetCredentialRequest.Builder();
    }

    public static /* synthetic */ BeginGetCredentialResponse.Builder m_2() {
        return new BeginGetCredentialResponse.Builder();
    }

    /**
     * Passes the option and slice straight to the constructor; no checks are made here.
     */
    public static /* synthetic */ CredentialEntry m(BeginGetCredentialOption beginGetCredentialOption, Slice slice) {
        return new CredentialEntry(beginGetCredentialOption, slice);
    }
}
