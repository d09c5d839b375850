/*
 * Signs out by POSTing the stored refresh token to auth/logout, requiring the reply to hold a JSON
 * object under "data", and only then passing all account and screen state to phoneAppSaveSession
 * with a trailing null.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Logs the session out on the server, then clears the locally stored session. */
private suspend fun memoPhoneLogout(client: MemoClient, session: MutableState<MemoSession?>, activity: MainActivity, accountGeneration: MutableLongState, devices: MutableState<List<MemoDisplay>>, notes: MutableState<List<MemoNote>>, reminderNotes: MutableState<List<MemoNote>>, headGroups: MutableState<List<String>>, nextMemoCursor: MutableState<String?>, loadedOlderMemos: MutableState<Boolean>, firstMemoPageLoaded: MutableState<Boolean>, memoPageError: MutableState<String?>, loadingMoreMemos: MutableState<Boolean>, claim: MutableState<MemoClaim?>, paired: MutableState<MemoDisplay?>, roomEditor: MutableState<MemoDisplay?>, invitingRoom: MutableState<MemoDisplay?>, pairDialog: MutableState<Boolean>, draftJournal: MutableState<MemoDraftJournal>, draftLoadedFor: MutableState<String>, editorOpen: MutableState<Boolean>, discardDraft: MutableState<Boolean?>, detailsId: MutableState<String?>, photoViewer: MutableState<Boolean>, profile: MutableState<PhoneProfile?>, nameEditor: MutableState<Boolean>, filteredDisplay: MutableState<String?>, page: MutableIntState, loginStep: MutableIntState, email: MutableState<String>, otp: MutableState<String>, draftName: MutableState<String>, firstScreenOwner: MutableState<String?>) {
    // No session means no token to send, so nothing is requested or changed.
    val current = session.value ?: return
    val body = memoObject("refreshToken" to current.refreshToken)
    val json = client.json
    val response = client.response(
        "auth/logout",
        "POST",
        body,
        null,
    )
    // Bytes are read as UTF-8; getValue throws when "data" is absent, stopping before the local
    // reset.
    val data = json.parseToJsonElement(response.toString(Charsets.UTF_8)).jsonObject.getValue("data")
    // The result is discarded: this only throws when "data" is not an object, such as null or an
    // array.
    client.json.decodeFromJsonElement(JsonObject.serializer(), data)
    // Runs only after the request and both checks succeed, so a failed logout keeps the session.
    phoneAppSaveSession(client, activity, session, accountGeneration, devices, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, roomEditor, invitingRoom, pairDialog, draftJournal, draftLoadedFor, editorOpen, discardDraft, detailsId, photoViewer, profile, nameEditor, filteredDisplay, page, loginStep, email, otp, draftName, firstScreenOwner, null)
}
