/*
 * Serializable challenge record; retryAfter falls back to 60 when absent from input.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class PhoneDeletionChallenge(
    val challengeId: String,
    val retryAfter: Long = 60L,
)
