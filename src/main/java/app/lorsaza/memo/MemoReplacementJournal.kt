/*
 * Holds a memo replacement journal as serializable state, where every field except the display id,
 * binding epoch and request id starts null.
 */
package app.lorsaza.memo

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Decoding input that lacks createRequestId runs its default, so a fresh random UUID is generated.
 */
@Serializable
data class MemoReplacementJournal(
    val displayId: String,
    val expectedBindingEpoch: String,
    val createRequestId: String = UUID.randomUUID().toString(),
    val operationId: String? = null,
    val claimRequestId: String? = null,
    val pairingCode: String? = null,
    val commitRequestId: String? = null,
    val commitReadiness: Int? = null,
)
