/*
 * Lists the Wi-Fi discovery states; memoWifiDiscoveryBlock returns null for no block.
 */
package app.lorsaza.memo

internal enum class MemoWifiDiscoveryState {
    READY,
    SCANNING,
    NO_RESULTS,
    PERMISSION_NEEDED,
    PERMISSION_DENIED,
    LOCATION_OFF,
    WIFI_OFF,
    THROTTLED,
    UNAVAILABLE,
}
