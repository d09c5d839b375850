/*
 * Posts caller-supplied fields to a caller-supplied path and decodes the response's data field as
 * a MemoClaim. One class therefore serves any endpoint that answers with a claim.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal class PairingClaimRequest(
    private val client: MemoClient,
    private val path: String,
    private val fields: JsonObject,
) : suspend (String) -> MemoClaim {
    override suspend fun invoke(token: String): MemoClaim {
        // The fields are sent unchanged, so the caller alone decides their shape.
        val bytes = client.response(path, "POST", fields, token)
        // The payload sits under the response's "data" field.
        val data = client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
        return client.json.decodeFromJsonElement(MemoClaim.serializer(), data)
    }
}
