package app.lorsaza.memo

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

// Sends the request and unwraps the "data" field of the response envelope.
suspend fun requestData(client: MemoClient, path: String, method: String, body: JsonObject?, token: String): JsonElement {
    val result = client.response(path, method, body, token)
    // Throws if the body is not a JSON object or has no "data" key. A JSON null under "data" comes
    // back as JsonNull.
    return client.json.parseToJsonElement(result.toString(Charsets.UTF_8)).jsonObject.getValue("data").let { client.json.decodeFromJsonElement<JsonElement>(it) }
}
