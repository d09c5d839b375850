/*
 * Serializable holder pairing a MemoRoomName list with an integer version.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

/**
 * Neither property has a default, so decoding fails if either field is absent.
 */
@Serializable
data class MemoRoomNames(
    val names: List<MemoRoomName>,
    val namesVersion: Int
)
