/*
 * Serializable challenge with an identifier and a retry delay that defaults to 60 when missing.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class MemoCommercialChallenge(
    val challengeId: String,
    val retryAfter: Long = 60,
)
