/*
 * Plain value holding edited text with its start and end positions.
 */
package app.lorsaza.memo

data class MemoAuthCodeEdit(
    val text: String,
    val start: Int,
    val end: Int,
)
