/*
 * Deletes one memo note with a DELETE that carries its id and version in the path, sends no body,
 * and returns the response's data object.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

suspend fun MemoClient.deleteMemoNote(note: MemoNote, sessionToken: String): JsonObject {
    // The version value is taken from the note exactly as passed in.
    val body = response(
        "memos/${note.id}?version=${note.version}",
        "DELETE",
        null,
        sessionToken,
    )
    // The payload sits under the "data" key of the response envelope
    val data = json.parseToJsonElement(String(body, Charsets.UTF_8)).jsonObject.getValue("data")
    return json.decodeFromJsonElement<JsonObject>(data)
}
