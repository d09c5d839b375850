/*
 * Serializable server payload for a delivery group, carrying its version and member notes.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class MemoPhoneDeliveryGroup(
    val id: String,
    val version: Int,
    val targets: List<MemoNote>,
)
