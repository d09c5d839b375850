/*
 * Serializable pairing status where input may omit owner, which then decodes as null, but must
 * include confirmed.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoPairingStatus(
    val owner: String? = null,
    val confirmed: Boolean,
)
