/*
 * Six reconnect issue cases; their declaration order fixes each ordinal.
 */
package app.lorsaza.memo

internal enum class ReconnectIssue {
    NO_NETWORK,
    SIGN_IN_TO_NETWORK,
    SERVICE_UNAVAILABLE,
    SYNC_FAILED,
    RESTORING,
    MEDIA_PENDING,
}
