/*
 * Lists the pages of the Wi-Fi join flow, from networks to failure.
 */
package app.lorsaza.memo

internal enum class MemoWifiPage {
    NETWORKS,
    PASSWORD,
    MANUAL,
    JOINING,
    FAILED,
}
