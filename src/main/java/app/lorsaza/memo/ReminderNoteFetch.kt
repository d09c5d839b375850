/*
 * Loads one memo for a reminder: it sends a GET to memos/{noteId} with the given cursor, reads the
 * JSON object's "data" member and decodes it as a MemoNote.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.jsonObject

internal class ReminderNoteFetch(private val client: MemoClient, private val target: MemoReminderTarget) {
  suspend fun fetch(cursor: String): MemoNote = client.json.parseToJsonElement(
    client.response("memos/${target.noteId}", "GET", null, cursor).toString(Charsets.UTF_8)
  ).jsonObject.getValue("data")
    .let { client.json.decodeFromJsonElement(MemoNote.serializer(), it) }
}
