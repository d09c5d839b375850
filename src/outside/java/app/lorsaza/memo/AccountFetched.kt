/*
 * Reads the account with a GET to account, sending a null body, and decodes the response's data
 * field as a PhoneProfile. getValue throws if that field is missing.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.jsonObject

private class AccountFetched(private val client: MemoClient) : suspend (String) -> PhoneProfile {
    override suspend fun invoke(token: String): PhoneProfile {
        val json = client.json
        val bytes = client.response("account", "GET", null, token)
        // The payload sits under the response's "data" field.
        val data = json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
        return client.json.decodeFromJsonElement(PhoneProfile.serializer(), data)
    }
}
