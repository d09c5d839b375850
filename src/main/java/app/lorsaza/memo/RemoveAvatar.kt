/*
 * Deletes the profile avatar on the server and returns the updated profile from the response's
 * data field.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

suspend fun removeAvatar(client: MemoClient, current: PhoneProfile, session: String): PhoneProfile {
  // The body sends current.version as expectedVersion.
  return client.json.decodeFromJsonElement(PhoneProfile.serializer(), client.json.parseToJsonElement(client.response("profile/avatar", "DELETE", buildJsonObject { put("expectedVersion", current.version) }, session).toString(Charsets.UTF_8)).jsonObject.getValue("data"))
}
