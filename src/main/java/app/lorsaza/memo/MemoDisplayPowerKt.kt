/*
 * Derives allowed power actions; since && binds tighter than ||, reboot needs provisioning on API
 * 24+, or oemSystemBuild with rebootPermissionGranted on API 23+, and wipe needs provisioning on
 * API 34+.
 */
@file:JvmName("MemoDisplayPowerKt")

package app.lorsaza.memo

import android.os.Build

internal fun displayPowerCapabilities(
    api: Int,
    provisioned: Boolean,
    oemSystemBuild: Boolean = false,
    rebootPermissionGranted: Boolean = false,
) = DisplayPowerCapabilities(
    reboot = provisioned && api >= Build.VERSION_CODES.N ||
        oemSystemBuild && rebootPermissionGranted && api >= Build.VERSION_CODES.M,
    factoryReset = provisioned && api >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE,
)
