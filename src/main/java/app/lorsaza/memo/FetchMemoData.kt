/*
 * Pulls the JSON value stored under the "data" key out of a raw response, using
 * MemoClient.response for the bytes and the client's json instance for parsing.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.decodeFromJsonElement

// Sends the request and returns the "data" member of the response envelope.
internal suspend fun MemoClient.fetchMemoData(
    path: String,
    method: String,
    body: JsonObject,
    token: String,
): JsonElement {
    // The bytes are read as UTF-8, and jsonObject throws if the top-level value is an array or a
    // primitive.
    val raw = json.parseToJsonElement(String(response(path, method, body, token), Charsets.UTF_8)).jsonObject
    // A missing "data" key makes getValue throw NoSuchElementException, while a JSON null there
    // comes back as JsonNull.
    return json.decodeFromJsonElement(raw.getValue("data"))
}
