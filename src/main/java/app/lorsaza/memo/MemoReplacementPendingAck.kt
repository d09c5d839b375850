/*
 * Serializable record holding a replacement's identifiers, a credential hash and a room name.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoReplacementPendingAck(
    val replacementId: String,
    val displayId: String,
    val credentialHash: String,
    val roomName: String,
)
