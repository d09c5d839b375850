/*
 * Carries a sync snapshot with its optional etag and a protocol2 flag.
 */
package app.lorsaza.memo

data class MemoDisplaySyncResult(
    val snapshot: MemoSync,
    val etag: String?,
    val protocol2: Boolean
)
