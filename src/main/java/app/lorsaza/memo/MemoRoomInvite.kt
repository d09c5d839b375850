/*
 * Holds inviteId, code, qr and expiresAt as an immutable kotlinx.serialization value; expiresAt
 * stays a String, so no date format is checked.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoRoomInvite(
    val inviteId: String,
    val code: String,
    val qr: String,
    val expiresAt: String
)
