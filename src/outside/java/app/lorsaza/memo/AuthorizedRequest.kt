/*
 * Runs one authenticated JSON request against the memo server, bundling the phone app's shared
 * Compose state holders with a description of the request. The holders are passed untouched to
 * phoneAppAuthorized, which hands a token to a lambda. The lambda calls requestData with that
 * token, the path, the method and the optional body. requestData sends the request through
 * MemoClient.response, reads the reply as UTF-8 JSON and returns its "data" member. A reply that
 * is not a JSON object, or that lacks "data", therefore throws an exception instead of returning a
 * result.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The holders are passed as MutableState objects, not as their current values, so
 * phoneAppAuthorized can read and rewrite session, account, list and screen state while the
 * request runs. The returned JsonElement is whatever phoneAppAuthorized yields. Path, method and
 * body are used only inside the token lambda, and body is forwarded as given, null included.
 */
suspend fun authorizedRequest(
    client: MemoClient,
    session: androidx.compose.runtime.MutableState<MemoSession?>,
    activity: MainActivity,
    accountGeneration: androidx.compose.runtime.MutableLongState,
    devices: androidx.compose.runtime.MutableState<List<MemoDisplay>>,
    notes: androidx.compose.runtime.MutableState<List<MemoNote>>,
    reminderNotes: androidx.compose.runtime.MutableState<List<MemoNote>>,
    headGroups: androidx.compose.runtime.MutableState<List<String>>,
    nextMemoCursor: androidx.compose.runtime.MutableState<String?>,
    loadedOlderMemos: androidx.compose.runtime.MutableState<Boolean>,
    firstMemoPageLoaded: androidx.compose.runtime.MutableState<Boolean>,
    memoPageError: androidx.compose.runtime.MutableState<String?>,
    loadingMoreMemos: androidx.compose.runtime.MutableState<Boolean>,
    claim: androidx.compose.runtime.MutableState<MemoClaim?>,
    paired: androidx.compose.runtime.MutableState<MemoDisplay?>,
    roomEditor: androidx.compose.runtime.MutableState<MemoDisplay?>,
    invitingRoom: androidx.compose.runtime.MutableState<MemoDisplay?>,
    pairDialog: androidx.compose.runtime.MutableState<Boolean>,
    draftJournal: androidx.compose.runtime.MutableState<MemoDraftJournal?>,
    draftLoadedFor: androidx.compose.runtime.MutableState<String?>,
    editorOpen: androidx.compose.runtime.MutableState<Boolean>,
    discardDraft: androidx.compose.runtime.MutableState<Boolean>,
    detailsId: androidx.compose.runtime.MutableState<String?>,
    photoViewer: androidx.compose.runtime.MutableState<Boolean>,
    profile: androidx.compose.runtime.MutableState<PhoneProfile?>,
    nameEditor: androidx.compose.runtime.MutableState<Boolean>,
    filteredDisplay: androidx.compose.runtime.MutableState<String?>,
    page: androidx.compose.runtime.MutableIntState,
    loginStep: androidx.compose.runtime.MutableIntState,
    email: androidx.compose.runtime.MutableState<String>,
    otp: androidx.compose.runtime.MutableState<String>,
    draftName: androidx.compose.runtime.MutableState<String>,
    firstScreenOwner: androidx.compose.runtime.MutableState<String?>,
    path: String,
    method: String,
    body: JsonObject?,
): JsonElement = phoneAppAuthorized(client, session, activity, accountGeneration, devices, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, roomEditor, invitingRoom, pairDialog, draftJournal, draftLoadedFor, editorOpen, discardDraft, detailsId, photoViewer, profile, nameEditor, filteredDisplay, page, loginStep, email, otp, draftName, firstScreenOwner) { token -> requestData(client, path, method, body, token) }
