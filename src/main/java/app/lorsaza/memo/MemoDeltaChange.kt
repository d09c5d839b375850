/*
 * Serializable change record: a type string plus an optional note and id.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoDeltaChange(
    val type: String,
    val target: MemoNote? = null,
    val id: String? = null
)
