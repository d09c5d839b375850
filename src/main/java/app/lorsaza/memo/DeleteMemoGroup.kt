/*
 * Sends a DELETE for one memo group, with a JSON request body and the session token, and returns
 * the decoded object found under the response's data key.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

suspend fun MemoClient.deleteMemoGroup(id: String, request: JsonObject, sessionToken: String): JsonObject {
    val body = response(
        "memo-groups/$id",
        "DELETE",
        request,
        sessionToken,
    )
    // The payload sits under the "data" key of the response envelope
    val data = json.parseToJsonElement(String(body, Charsets.UTF_8)).jsonObject.getValue("data")
    // Throws if data holds anything other than a JSON object.
    return json.decodeFromJsonElement<JsonObject>(data)
}
