/*
 * Holds a scope string with two Long counters, generation and source version.
 */
package app.lorsaza.memo

data class MemoPhotoBitmapTicket(
    val scope: String,
    val generation: Long,
    val sourceVersion: Long
)
