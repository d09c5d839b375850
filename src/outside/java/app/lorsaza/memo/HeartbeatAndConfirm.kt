package app.lorsaza.memo

/** Send a display heartbeat for [token]; returns true once it completes. */
suspend fun heartbeatAndConfirm(client: MemoClient, token: String): Boolean { client.heartbeatDisplay(token); return true }
