/*
 * Serializable page of MemoNote items; nextCursor and boardFilter decode to null when absent.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class PhoneMemoPage(
    val items: List<MemoNote>,
    val nextCursor: String? = null,
    val boardFilter: MemoBoardFilterEcho? = null
)
