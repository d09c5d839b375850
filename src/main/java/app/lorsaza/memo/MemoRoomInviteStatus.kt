/*
 * Holds an invite's id, state and expiry as plain strings, convertible to and from serialized form
 * by kotlinx.serialization.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class MemoRoomInviteStatus(
    val id: String,
    val state: String,
    val expiresAt: String,
)
