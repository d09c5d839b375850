/*
 * Serializable pairing of a replacement restoration with a credential hash.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class MemoBoundRestoration(
    val credentialHash: String,
    val restoration: MemoReplacementRestoration,
)
