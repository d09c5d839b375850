package app.lorsaza.memo

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.security.KeyStore
import kotlin.io.deleteRecursively
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Transient Memo editor state.
 */
data class MemoEditorSession(
    val draft: Editor,
    val preview: Boolean = false,
    val pending: PendingMemoSubmission? = null,
    val versionConflict: Boolean = false,
    val submitted: Boolean = false,
)

/*
 * Freezes an editor draft into the JSON body of a pending memo submission, stamped with the
 * wall-clock time of the call, and deletes data left by the on-device draft journal. groupId picks
 * between a single displayId and a displayIds array. newOptions decides whether the newer option
 * fields are sent at all. photoUploadOrigin decides whether image bytes are inlined. The cleanup
 * deletes files first and the Keystore entry second, logging one warning if any step fails.
 */
/** Builds the request body for a Memo submission; image bytes are inlined only when there is no upload origin. */
fun freezeMemoSubmission(
    draft: Editor,
    groupId: String?,
    newOptions: Boolean,
    photoUploadOrigin: String?,
): PendingMemoSubmission {
    val body = buildJsonObject {
        put("requestId", draft.requestId)
        put("expectedVersion", draft.version)
        // Without a group the body targets one display. With a group it lists every draft display
        // id in order.
        if (groupId == null) put("displayId", draft.displayId)
        else put("displayIds", buildJsonArray { draft.displayIds.forEach { id -> add(JsonPrimitive(id)) } })
        put("type", draft.type)
        put("text", draft.text)
        put("theme", draft.theme)
        // When false, these four fields are left out entirely rather than sent with defaults.
        if (newOptions) {
            // A null appearance is omitted rather than written as JSON null.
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
            // A null end of repetition is omitted.
            draft.schedule.until?.let { put("until", it) }
        })
        // Text memos never carry an image, and a body with an upload origin carries none either.
        if (photoUploadOrigin == null && draft.type != "text") {
            // NO_WRAP keeps the Base64 on one line with no embedded newlines.
            draft.image?.let { put("image", Base64.encodeToString(it, Base64.NO_WRAP)) }
        }
    }
    return PendingMemoSubmission(
        groupId,
        body,
        photoUploadOrigin,
        System.currentTimeMillis(),
    )
}

/**
 * Deletes the legacy draft journal directory and its Keystore key; on failure a warning is logged.
 */
fun removeLegacyMemoDrafts(context: Context) {
    runCatching {
        // deleteRecursively treats a missing directory as success but returns false on partial
        // deletion. check turns that into a failure, so the key is not touched in that run.
        check(File(context.noBackupFilesDir, "memo-draft-journals").deleteRecursively())
        // AndroidKeyStore must be loaded, with a null parameter, before aliases can be queried.
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val alias = "app.lorsaza.memo.draft-journal.v1"
        if (keys.containsAlias(alias)) keys.deleteEntry(alias)
    }.onFailure { Log.w("LorsazaMemo", "Legacy Memo editor data cleanup will retry at next launch.") }
}
