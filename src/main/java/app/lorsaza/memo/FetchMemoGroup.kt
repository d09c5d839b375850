package app.lorsaza.memo

import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Throws if the envelope has no "data" key or if that value does not decode as PhoneMemoGroup.
 */
internal suspend fun MemoClient.fetchMemoGroup(id: String, sessionToken: String): PhoneMemoGroup {
    val body = response("memo-groups/$id", "GET", null, sessionToken)
    // The payload sits under the "data" key of the response envelope
    val data = json.parseToJsonElement(String(body, Charsets.UTF_8)).jsonObject.getValue("data")
    return json.decodeFromJsonElement<PhoneMemoGroup>(data)
}
