/*
 * Serializable result in which only next is required; the other fields default to null when
 * missing.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoCommercialResult(
    val next: String,
    val session: MemoSession? = null,
    val proof: String? = null,
    val email: String? = null,
    val expiresAt: String? = null,
)
