/*
 * Serializable record that links a physical pairing to a replacement room; cancelRequested
 * defaults to false.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoPhysicalPreparation(
    val physical: MemoPhysicalPairing,
    val replacementId: String,
    val preparationToken: String,
    val room: MemoReplacementRoom,
    val cancelRequested: Boolean = false
)
