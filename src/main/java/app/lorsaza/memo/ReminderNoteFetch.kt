/*
 * Loads one memo for a reminder: it sends a GET to memos/{noteId} with the given token, reads the
 * JSON object's "data" member and decodes it as a MemoNote.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.jsonObject

internal class ReminderNoteFetch(private val client: MemoClient, private val target: MemoReminderTarget) {
  suspend fun fetch(token: String): MemoNote = client.json.parseToJsonElement(
    client.response("memos/${target.noteId}", "GET", null, token).toString(Charsets.UTF_8)
  ).jsonObject.getValue("data")
    .let { client.json.decodeFromJsonElement(MemoNote.serializer(), it) }
}
