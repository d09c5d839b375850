/*
 * Data-class equality over display, memo and occurrence start.
 */
package app.lorsaza.memo

data class MemoPlaybackKey(
    val displayId: String,
    val memoId: String,
    val occurrenceStart: Long
)
