/*
 * Turns the editor's current state into a JSON request body and wraps it, with the group id, photo
 * upload origin and a capture time, into a PendingMemoSubmission. MemoDraftJournal is a
 * serializable record that can hold such a frozen submission alongside the draft itself.
 */
package app.lorsaza.memo

import android.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val alias = "app.lorsaza.memo.draft-journal.v1"
private const val imageLimit = 8000000
private const val journalLimit = 2500000
private const val nonceBytes = 12

/**
 * Defaults let records that lack preview, pending or hasPhoto still decode.
 */
@Serializable
internal data class MemoDraftJournal(
    val draft: Editor,
    val preview: Boolean = false,
    val pending: PendingMemoSubmission? = null,
    val hasPhoto: Boolean = false,
)

/**
 * Snapshots the editor state into the request body to submit; the image is embedded inline
 * only when no separate photo upload origin is given and the memo is not plain text.
 */
internal fun freezeMemoSubmission(
    draft: Editor,
    groupId: String?,
    newOptions: Boolean,
    photoUploadOrigin: String?,
): PendingMemoSubmission {
    val body = buildJsonObject {
        put("requestId", draft.requestId)
        put("expectedVersion", draft.version)
        // A non-null groupId switches the body from the single displayId to an array of every
        // entry in displayIds.
        if (groupId == null) put("displayId", draft.displayId)
        else put("displayIds", buildJsonArray { draft.displayIds.forEach { add(JsonPrimitive(it)) } })
        put("type", draft.type)
        put("text", draft.text)
        put("theme", draft.theme)
        // Appearance, importance and confirmation fields are sent only when newOptions is true,
        // and appearance is also dropped when null.
        if (newOptions) {
            draft.appearance?.let { put("appearance", it) }
            put("important", draft.important)
            put("askConfirmation", draft.askConfirmation)
            put("hideOnConfirmation", draft.hideOnConfirmation)
        }
        put("schedule", buildJsonObject {
            put("startLocal", draft.schedule.startLocal)
            put("endLocal", draft.schedule.endLocal)
            put("allDay", draft.schedule.allDay)
            put("repeat", draft.schedule.repeat)
            put("immediate", draft.schedule.immediate)
            // A null until is left out of the body rather than written as null.
            draft.schedule.until?.let { put("until", it) }
        })
        if (photoUploadOrigin == null && draft.type != "text") {
            // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
            draft.image?.let { put("image", Base64.encodeToString(it, Base64.NO_WRAP)) }
        }
    }
    /**
     * The capture time is read once, here, in epoch milliseconds.
     */
    return PendingMemoSubmission(groupId, body, photoUploadOrigin, System.currentTimeMillis())
}
