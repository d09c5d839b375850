/*
 * Sends a PUT to profile/avatar with the new avatar source and returns the profile the server
 * sends back. The token is passed only when the object is invoked, so one instance can run again
 * with a different token.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class UpdateAvatarRequest(
    private val client: MemoClient,
    private val current: PhoneProfile,
    private val source: String,
) : suspend (String) -> PhoneProfile {
    override suspend fun invoke(token: String): PhoneProfile {
        val body = buildJsonObject {
            // Sends the version of the profile that was held when this object was built, not any
            // later profile.
            put("expectedVersion", current.version)
            put("dataUrl", source)
        }
        val bytes = client.response("profile/avatar", "PUT", body, token)
        // The payload sits under the response's "data" field.
        val data = client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
        return client.json.decodeFromJsonElement(PhoneProfile.serializer(), data)
    }
}
