/*
 * Posts a feedback message with its request id to the feedback endpoint and returns the reply's
 * data object.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal suspend fun feedbackRequest(
    client: MemoClient,
    requestId: String,
    message: String,
    token: String,
): JsonObject {
    val payload = memoObject(
        "requestId" to requestId,
        "message" to message,
    )
    // getValue throws NoSuchElementException when the reply has no data field.
    val value = client.json.parseToJsonElement(client.response("feedback", "POST", payload, token).decodeToString())
        .jsonObject.getValue("data")
    return client.json.decodeFromJsonElement(JsonObject.serializer(), value)
}
