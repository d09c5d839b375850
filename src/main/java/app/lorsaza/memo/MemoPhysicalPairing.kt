/*
 * A serializable pairing together with its verifier string.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoPhysicalPairing(
    val pairing: MemoPairing,
    val verifier: String
)
