/*
 * Pure decision helpers for Wi-Fi discovery: what blocks scanning, how a scan update changes
 * state, when to request permission, and when to restore after a join.
 */
package app.lorsaza.memo

internal fun memoWifiDiscoveryBlock(
    hasWifi: Boolean,
    permissionAllowed: Boolean,
    locationEnabled: Boolean?,
    wifiEnabled: Boolean?,
    permissionDenied: Boolean,
): MemoWifiDiscoveryState? = when {
    // Order matters: hardware, then permission, then Wi-Fi before location; null means no block
    // only when both are known and on, so wifiEnabled true with locationEnabled null gives
    // UNAVAILABLE.
    !hasWifi -> MemoWifiDiscoveryState.UNAVAILABLE
    !permissionAllowed -> {
        if (permissionDenied) MemoWifiDiscoveryState.PERMISSION_DENIED
        else MemoWifiDiscoveryState.PERMISSION_NEEDED
    }
    wifiEnabled == false -> MemoWifiDiscoveryState.WIFI_OFF
    locationEnabled == false -> MemoWifiDiscoveryState.LOCATION_OFF
    wifiEnabled != null && locationEnabled != null -> null
    else -> MemoWifiDiscoveryState.UNAVAILABLE
}

internal fun memoWifiScanResultState(
    updated: Boolean,
    hasResults: Boolean,
    platformReportsFailure: Boolean,
    previous: MemoWifiDiscoveryState,
): MemoWifiDiscoveryState = when {
    updated -> if (hasResults) MemoWifiDiscoveryState.READY else MemoWifiDiscoveryState.NO_RESULTS
    platformReportsFailure -> MemoWifiDiscoveryState.UNAVAILABLE
    // Results kept from an earlier scan lift NO_RESULTS to READY; any other previous state stays.
    hasResults && previous == MemoWifiDiscoveryState.NO_RESULTS -> MemoWifiDiscoveryState.READY
    else -> previous
}

internal fun memoWifiAutoRequest(
    active: Boolean,
    hasWifi: Boolean,
    allowed: Boolean,
    previouslyRequested: Boolean,
    systemRequestPending: Boolean,
): Boolean = active && hasWifi && !allowed && !previouslyRequested && !systemRequestPending

internal fun memoWifiLocationAllowed(
    api: Int,
    preciseGranted: Boolean,
    approximateGranted: Boolean,
): Boolean = preciseGranted || (api < 29 && approximateGranted)

internal fun memoWifiRestoreAttempt(wasJoining: Boolean, joinSucceeded: Boolean): Boolean =
    wasJoining && !joinSucceeded
