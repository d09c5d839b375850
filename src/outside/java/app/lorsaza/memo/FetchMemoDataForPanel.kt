/*
 * Unwraps the same "data" envelope as fetchMemoData for the request it is given, parsing the bytes
 * from MemoClient.response with the client's json instance.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

// Sends the request and returns the "data" member of the response envelope.
internal suspend fun MemoClient.fetchMemoDataForPanel(
    path: String,
    method: String,
    body: JsonObject,
    token: String,
): JsonElement {
    // jsonObject throws unless the UTF-8 text parses to a JSON object at the top level.
    val raw = json.parseToJsonElement(String(response(path, method, body, token), Charsets.UTF_8)).jsonObject
    // getValue throws when "data" is absent, and whatever value it holds, including null, is
    // returned as a JsonElement.
    return json.decodeFromJsonElement(raw.getValue("data"))
}
