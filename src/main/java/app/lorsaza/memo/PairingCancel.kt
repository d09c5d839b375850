/*
 * Cancels the pairing named by the held claim's id with a POST. It returns the response's data
 * field as a raw JsonObject and does not map it to any model type.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

internal class PairingCancel(
    private val client: MemoClient,
    private val holding: MemoClaim,
) : suspend (String) -> JsonObject {
    override suspend fun invoke(token: String): JsonObject {
        val path = "pairings/${holding.id}/cancel"
        // The POST carries an empty JSON object as its body, unlike the null body the account GET
        // passes.
        val body = buildJsonObject { }
        val bytes = client.response(path, "POST", body, token)
        // The payload sits under the response's "data" field.
        val data = client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
        return client.json.decodeFromJsonElement(JsonObject.serializer(), data)
    }
}
