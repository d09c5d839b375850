/*
 * Fetches the room's invites with a GET to the path plus "/invites" and decodes the JSON array
 * into invite status objects; request or decoding failures are not caught and reach the caller.
 */
package app.lorsaza.memo

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Loads the room's open invites.
internal class InvitationsLoader(private val json: Json, private val request: suspend (String, String, JsonObject?) -> JsonElement, private val path: String) {
    suspend operator fun invoke(): List<MemoRoomInviteStatus> {
        val element = request(path + "/invites", "GET", null)
        val serializer = ListSerializer(MemoRoomInviteStatus.Companion.serializer())
        return json.decodeFromJsonElement(deserializer = serializer, element = element)
    }
}
