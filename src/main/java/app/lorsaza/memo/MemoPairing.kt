/*
 * Serializable pairing record; expiresAt stays a raw string and is never parsed into a time here.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoPairing(
    val id: String,
    val code: String,
    val qr: String,
    val expiresAt: String,
)
