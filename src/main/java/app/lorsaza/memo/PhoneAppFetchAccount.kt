/*
 * Sends a GET for the account with the session and decodes the response's data field into a
 * PhoneProfile.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.jsonObject

suspend fun fetchAccountProfile(client: MemoClient, session: String): PhoneProfile {
  return client.json.decodeFromJsonElement(PhoneProfile.serializer(), client.json.parseToJsonElement(client.response("account", "GET", null, session).toString(Charsets.UTF_8)).jsonObject.getValue("data"))
}
