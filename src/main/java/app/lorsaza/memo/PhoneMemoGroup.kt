/*
 * Immutable record of an id, an integer version and a list of MemoNote targets.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

/**
 * The generated serializer also needs MemoNote to have a serializer.
 */
@Serializable
internal data class PhoneMemoGroup(
    val id: String,
    val version: Int,
    val targets: List<MemoNote>
)
