/*
 * Serializable pair of a room id and its name, both kept as strings.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoRoomName(
    val id: String,
    val name: String,
)
