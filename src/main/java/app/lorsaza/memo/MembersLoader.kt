/*
 * Fetches the room's members with a GET to the path plus "/members" and decodes the response as a
 * JSON list of members; request or decoding failures propagate to the caller.
 */
package app.lorsaza.memo

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Loads the current room members.
internal class MembersLoader(private val json: Json, private val request: suspend (String, String, JsonObject?) -> JsonElement, private val path: String) {
    suspend operator fun invoke(): List<MemoRoomMember> {
        val element = request(path + "/members", "GET", null)
        val serializer = ListSerializer(MemoRoomMember.Companion.serializer())
        return json.decodeFromJsonElement(deserializer = serializer, element = element)
    }
}
