/*
 * Sends a heartbeat with the token and returns true whenever that call does not throw.
 */
package app.lorsaza.memo

internal suspend fun heartbeatDisplay(
    client: MemoClient,
    token: String,
): Boolean {
    client.heartbeatDisplay(token)
    return true
}
