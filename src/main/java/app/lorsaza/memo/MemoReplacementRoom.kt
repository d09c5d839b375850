/*
 * Serializable value carrying a room's id, name and time zone as plain strings.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoReplacementRoom(
    val id: String,
    val name: String,
    val timeZone: String
)
