/*
 * Three reconnect stages; ordinal order follows declaration, CONNECTING first and READY last.
 */
package app.lorsaza.memo

enum class ReconnectPhase {
    CONNECTING,
    SYNCING,
    READY
}
