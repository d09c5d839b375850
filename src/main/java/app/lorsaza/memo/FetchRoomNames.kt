/*
 * Suspend function from token to MemoRoomNames: sends the stored path, method and body through the
 * client and decodes the reply.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.text.Charsets

private class FetchRoomNames(private val client: MemoClient, private val path: String, private val method: String, private val body: JsonObject) : suspend (String) -> MemoRoomNames {
    override suspend fun invoke(token: String): MemoRoomNames {
        val bytes = client.response(path, method, body, token)
        // The response is a JSON envelope; the payload sits under "data".
        val data = client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
        return client.json.decodeFromJsonElement(MemoRoomNames.serializer(), data)
    }
}
