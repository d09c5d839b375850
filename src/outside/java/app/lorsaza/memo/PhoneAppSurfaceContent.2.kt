/*
 * Draws the phone app's main rounded white card and passes everything the screen needs to
 * phoneAppSurfaceBody inside it. Every parameter comes from the caller and is forwarded by name.
 * Nothing is read, written or launched here, so this function only fixes the card's shape and
 * colour. Most arguments are MutableState, MutableIntState or MutableLongState holders shared with
 * other screens and with authorizedRequest. This lets the body, and any request it starts, update
 * the same session, memo list, draft and dialog state.
 */
package app.lorsaza.memo

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

/**
 * Beyond the holders that authorizedRequest takes, this also receives the selected device, the
 * draft binding string, the draft store and a coroutine scope. It also takes the error, busy,
 * pairInput and draftWrite holders, which the body needs for drawing and for launching work. For a
 * new state holder to reach the body, it must be added here as well as in phoneAppSurfaceBody and
 * in the caller.
 */
@Composable
fun phoneAppSurfaceContent(
    device: MemoDisplay?,
    draftBinding: String,
    draftStore: MemoDraftStore,
    scope: CoroutineScope,
    client: MemoClient,
    activity: MainActivity,
    loginStep: androidx.compose.runtime.MutableIntState,
    email: androidx.compose.runtime.MutableState<String>,
    firstScreenOwner: androidx.compose.runtime.MutableState<String?>,
    paired: androidx.compose.runtime.MutableState<MemoDisplay?>,
    devices: androidx.compose.runtime.MutableState<List<MemoDisplay>>,
    draftLoadedFor: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<String?>,
    draftJournal: androidx.compose.runtime.MutableState<MemoDraftJournal?>,
    detailsId: androidx.compose.runtime.MutableState<String?>,
    page: androidx.compose.runtime.MutableIntState,
    editorOpen: androidx.compose.runtime.MutableState<Boolean>,
    draftWrite: androidx.compose.runtime.MutableLongState,
    photoViewer: androidx.compose.runtime.MutableState<Boolean>,
    session: androidx.compose.runtime.MutableState<MemoSession?>,
    accountGeneration: androidx.compose.runtime.MutableLongState,
    notes: androidx.compose.runtime.MutableState<List<MemoNote>>,
    reminderNotes: androidx.compose.runtime.MutableState<List<MemoNote>>,
    headGroups: androidx.compose.runtime.MutableState<List<String>>,
    nextMemoCursor: androidx.compose.runtime.MutableState<String?>,
    loadedOlderMemos: androidx.compose.runtime.MutableState<Boolean>,
    firstMemoPageLoaded: androidx.compose.runtime.MutableState<Boolean>,
    memoPageError: androidx.compose.runtime.MutableState<String?>,
    loadingMoreMemos: androidx.compose.runtime.MutableState<Boolean>,
    claim: androidx.compose.runtime.MutableState<MemoClaim?>,
    roomEditor: androidx.compose.runtime.MutableState<MemoDisplay?>,
    invitingRoom: androidx.compose.runtime.MutableState<MemoDisplay?>,
    pairDialog: androidx.compose.runtime.MutableState<Boolean>,
    discardDraft: androidx.compose.runtime.MutableState<Boolean>,
    profile: androidx.compose.runtime.MutableState<PhoneProfile?>,
    nameEditor: androidx.compose.runtime.MutableState<Boolean>,
    filteredDisplay: androidx.compose.runtime.MutableState<String?>,
    otp: androidx.compose.runtime.MutableState<String>,
    draftName: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    pairInput: androidx.compose.runtime.MutableState<String>,
) {
    // Named arguments keep the forwarding correct even though their order differs from this
    // function's parameter list. The Surface clips its content to memoCorner and draws it on a
    // white background.
    Surface(shape = memoCorner, color = Color.White) { phoneAppSurfaceBody(device = device, draftBinding = draftBinding, draftStore = draftStore, scope = scope, client = client, activity = activity, loginStep = loginStep, email = email, firstScreenOwner = firstScreenOwner, paired = paired, devices = devices, draftLoadedFor = draftLoadedFor, error = error, draftJournal = draftJournal, detailsId = detailsId, page = page, editorOpen = editorOpen, draftWrite = draftWrite, photoViewer = photoViewer, session = session, accountGeneration = accountGeneration, notes = notes, reminderNotes = reminderNotes, headGroups = headGroups, nextMemoCursor = nextMemoCursor, loadedOlderMemos = loadedOlderMemos, firstMemoPageLoaded = firstMemoPageLoaded, memoPageError = memoPageError, loadingMoreMemos = loadingMoreMemos, claim = claim, roomEditor = roomEditor, invitingRoom = invitingRoom, pairDialog = pairDialog, discardDraft = discardDraft, profile = profile, nameEditor = nameEditor, filteredDisplay = filteredDisplay, otp = otp, draftName = draftName, busy = busy, pairInput = pairInput) }
}
