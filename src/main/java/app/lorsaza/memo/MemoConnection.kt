/*
 * Serializable data holder that pairs a token string with a MemoDisplay.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoConnection(
    val token: String,
    val display: MemoDisplay
)
