/*
 * Pairs a deletion receipt with optional install JSON, which may be absent when decoding.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class PhoneStoredDeletionReceipt(
    val receipt: PhoneDeletionReceipt,
    val install: JsonObject? = null,
)
