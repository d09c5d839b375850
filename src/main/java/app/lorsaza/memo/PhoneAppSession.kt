/*
 * The phone's session plumbing: saveSession keeps the signed-in account in the vault as memo_session
 * and, when the account changes, resets every account-scoped state holder; completePhoneSignIn ends
 * a sign-in; commercialRequest posts a sign-in or account step, carrying the session token when one
 * is held; phoneAppAct runs an action with the busy flag and records its failure in error.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.jallador.core.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * A null value signs out. Saving the same account again (e.g. with a changed email) keeps what is
 * loaded; another account, or none, starts from empty state under a new accountGeneration, so
 * answers still in flight for the old account are dropped by their generation checks.
 */
internal fun saveSession(
    sessionState: MutableState<MemoSession?>,
    client: MemoClient,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    activity: MainActivity,
    accountGeneration: MutableLongState,
    devices: MutableState<List<MemoDisplay>>,
    devicesLoaded: MutableState<Boolean>,
    deviceLoadFailed: MutableState<Boolean>,
    notes: MutableState<List<MemoNote>>,
    reminderNotes: MutableState<List<MemoNote>>,
    headGroups: MutableState<List<String>>,
    nextMemoCursor: MutableState<String?>,
    loadedOlderMemos: MutableState<Boolean>,
    firstMemoPageLoaded: MutableState<Boolean>,
    memoPageError: MutableState<String?>,
    loadingMoreMemos: MutableState<Boolean>,
    claim: MutableState<MemoClaim?>,
    paired: MutableState<MemoDisplay?>,
    guideStep: MutableIntState,
    roomEditor: MutableState<MemoDisplay?>,
    timeZoneRoomId: MutableState<String?>,
    invitingRoom: MutableState<MemoDisplay?>,
    remove: MutableState<MemoNote?>,
    archive: MutableState<MemoNote?>,
    archiveAttempt: MutableState<MemoArchiveAttempt?>,
    withdrawTargetId: MutableState<String?>,
    withdrawalRevisions: MutableState<Map<String, Int>>,
    chooseMemoTargets: MutableState<Boolean>,
    pairDialog: MutableState<Boolean>,
    pairingRestore: MutableState<MemoDisplay?>,
    editorSession: MutableState<MemoEditorSession?>,
    detailsId: MutableState<String?>,
    photoViewer: MutableState<Boolean>,
    profile: MutableState<PhoneProfile?>,
    profilePhoto: MutableState<ByteArray?>,
    nameEditor: MutableState<Boolean>,
    boardFilter: MutableState<MemoBoardFilter>,
    pendingBoardFilter: MutableState<MemoBoardFilter?>,
    page: MutableIntState,
    providerGeneration: MutableLongState,
    providerPending: MutableState<Boolean>,
    commercialInitial: MutableState<MemoCommercialResult?>,
    checkingCachedSession: MutableState<Boolean>,
    sessionCheckFailed: MutableState<Boolean>,
    providerConfigLoaded: MutableState<Boolean>,
    providerConfigFailed: MutableState<Boolean>,
    securityAction: MutableState<MemoSecurityAction?>,
    draftName: MutableState<String>,
    firstScreenOwner: MutableState<String?>,
    aboutOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    feedbackOpen: MutableState<Boolean>,
    followOpen: MutableState<Boolean>,
    accountDeletionOpen: MutableState<Boolean>,
    signOutConfirm: MutableState<Boolean>,
    error: MutableState<String?>,
    value: MemoSession?,
) {
    // Storing comes before any state change. The session is encoded with client.json and
    // MemoSession's serializer, and a null session passes null to vault.set without encoding.
    client.vault.set("memo_session", value?.let { client.json.encodeToString(MemoSession.serializer(), it) })
    // The old account is read before the next line overwrites sessionState, because a later read
    // would always match. With stored user id "u1" and a new session for "u1", this is true. With
    // no stored session, or with value null, it is false, so signing out always takes the reset
    // path.
    val sameAccount = value != null && sessionState.value?.user?.id == value.user.id
    // The new session is published before the early return, so a same-account save still replaces
    // the held token and user fields while every loaded list stays as it is.
    sessionState.value = value
    // For the same account nothing else changes, and accountGeneration keeps its value, so loads
    // already running for this account can still apply their answers.
    if (sameAccount) return
    // The generation moves before any state is cleared. For example, a load that captured 7 finds
    // 8 once this runs, even if it finishes while the clearing below is still under way.
    accountGeneration.longValue += 1
    // All three notice holders are emptied, so a message raised for the previous account does not
    // carry over.
    homeNotice.clear(); withdrawalStatus.clear(); accountNotice.clear()
    // Both flags are set back to false as well as the list being emptied. The device area then
    // reads as not yet loaded rather than loaded with no devices or failed.
    devices.value = emptyList(); devicesLoaded.value = false; deviceLoadFailed.value = false
    // The shown memos, the reminder list and the head groups all start empty for the next account.
    notes.value = emptyList(); reminderNotes.value = emptyList(); headGroups.value = emptyList()
    // A null cursor with firstMemoPageLoaded false means the next memo load starts again from the
    // first page instead of continuing the old account's paging.
    nextMemoCursor.value = null; loadedOlderMemos.value = false; firstMemoPageLoaded.value = false
    // Any in-progress "load more" flag and page error from the old account are dropped, so paging
    // is not left looking busy or failed.
    memoPageError.value = null; loadingMoreMemos.value = false
    // Each selection here points at a device, room or claim of the old account, so each one is
    // nulled rather than kept.
    claim.value = null; paired.value = null; roomEditor.value = null; timeZoneRoomId.value = null
    // Pending remove and archive targets, with the last archive attempt, would otherwise act on
    // notes that belong to another account.
    invitingRoom.value = null; remove.value = null; archive.value = null; archiveAttempt.value = null
    // The per-note revision map is replaced with an empty map, so revisions recorded for the old
    // account's notes do not apply to the new one.
    withdrawTargetId.value = null; withdrawalRevisions.value = emptyMap(); chooseMemoTargets.value = false
    // The pairing dialog, its restore target and any open editor session are closed.
    pairDialog.value = false; pairingRestore.value = null; editorSession.value = null
    // The profile and its photo bytes are dropped, so the next account's profile is loaded fresh
    // instead of showing the old picture.
    detailsId.value = null; photoViewer.value = false; profile.value = null; profilePhoto.value = null
    // The filter goes back to a default-constructed MemoBoardFilter, and any filter waiting to be
    // applied is discarded.
    nameEditor.value = false; boardFilter.value = MemoBoardFilter(); pendingBoardFilter.value = null
    // The page index and the guide step both go back to 0.
    page.intValue = 0; guideStep.intValue = 0; commercialInitial.value = null
    // The cached-session check flags are cleared here. The provider config flags,
    // providerGeneration and providerPending are not reset, so a loaded provider config stays
    // across account changes.
    checkingCachedSession.value = false; sessionCheckFailed.value = false; securityAction.value = null
    // The draft name is emptied and the first-screen owner is forgotten, so neither is carried
    // over to the next account.
    draftName.value = ""; firstScreenOwner.value = null
    // Every informational sheet is closed.
    aboutOpen.value = false; helpOpen.value = false; feedbackOpen.value = false; followOpen.value = false
    // The error is cleared last among the state writes, so no failure message from the old account
    // stays on screen.
    accountDeletionOpen.value = false; signOutConfirm.value = false; error.value = null
    // The photo cache is scoped to the signed-in account.
    scope.launch { runCatching { client.updatePhonePhotoScope() } }
}

/** Ends a sign-in: the form lets go of focus and the keyboard, and the session is saved. */
internal fun completePhoneSignIn(
    authFocus: FocusManager,
    authKeyboard: SoftwareKeyboardController?,
    session: MutableState<MemoSession?>,
    prefs: SharedPreferences,
    client: MemoClient,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    activity: MainActivity,
    accountGeneration: MutableLongState,
    devices: MutableState<List<MemoDisplay>>,
    devicesLoaded: MutableState<Boolean>,
    deviceLoadFailed: MutableState<Boolean>,
    notes: MutableState<List<MemoNote>>,
    reminderNotes: MutableState<List<MemoNote>>,
    headGroups: MutableState<List<String>>,
    nextMemoCursor: MutableState<String?>,
    loadedOlderMemos: MutableState<Boolean>,
    firstMemoPageLoaded: MutableState<Boolean>,
    memoPageError: MutableState<String?>,
    loadingMoreMemos: MutableState<Boolean>,
    claim: MutableState<MemoClaim?>,
    paired: MutableState<MemoDisplay?>,
    guideStep: MutableIntState,
    roomEditor: MutableState<MemoDisplay?>,
    timeZoneRoomId: MutableState<String?>,
    invitingRoom: MutableState<MemoDisplay?>,
    remove: MutableState<MemoNote?>,
    archive: MutableState<MemoNote?>,
    archiveAttempt: MutableState<MemoArchiveAttempt?>,
    withdrawTargetId: MutableState<String?>,
    withdrawalRevisions: MutableState<Map<String, Int>>,
    chooseMemoTargets: MutableState<Boolean>,
    pairDialog: MutableState<Boolean>,
    pairingRestore: MutableState<MemoDisplay?>,
    editorSession: MutableState<MemoEditorSession?>,
    detailsId: MutableState<String?>,
    photoViewer: MutableState<Boolean>,
    profile: MutableState<PhoneProfile?>,
    profilePhoto: MutableState<ByteArray?>,
    nameEditor: MutableState<Boolean>,
    boardFilter: MutableState<MemoBoardFilter>,
    pendingBoardFilter: MutableState<MemoBoardFilter?>,
    page: MutableIntState,
    providerGeneration: MutableLongState,
    providerPending: MutableState<Boolean>,
    commercialInitial: MutableState<MemoCommercialResult?>,
    checkingCachedSession: MutableState<Boolean>,
    sessionCheckFailed: MutableState<Boolean>,
    providerConfigLoaded: MutableState<Boolean>,
    providerConfigFailed: MutableState<Boolean>,
    securityAction: MutableState<MemoSecurityAction?>,
    draftName: MutableState<String>,
    firstScreenOwner: MutableState<String?>,
    aboutOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    feedbackOpen: MutableState<Boolean>,
    followOpen: MutableState<Boolean>,
    accountDeletionOpen: MutableState<Boolean>,
    signOutConfirm: MutableState<Boolean>,
    error: MutableState<String?>,
    value: MemoSession,
    created: Boolean,
) {
    // The form's focus and keyboard are released before the session is saved. A null keyboard
    // controller simply skips hiding.
    authFocus.clearFocus()
    authKeyboard?.hide()
    // providerPending is cleared here because saveSession leaves it untouched. Without this line,
    // a completed provider sign-in would still show as pending.
    providerPending.value = false
    // When the same account signs in again, saveSession keeps loaded state and only replaces the
    // session; another account gets the full reset.
    saveSession(
        session, client, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration,
        devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor,
        loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep,
        roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
        withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId,
        photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page,
        providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed,
        providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen,
        helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error, value,
    )
}

/**
 * Posts body to path and returns the answer's data object. The session token goes along when an
 * account is signed in; a session the server no longer accepts (401) signs the phone out, and
 * unless silent, the home notice says why. Failures reach the caller as exceptions.
 */
internal suspend fun commercialRequest(
    client: MemoClient,
    prefs: SharedPreferences,
    session: MutableState<MemoSession?>,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    activity: MainActivity,
    accountGeneration: MutableLongState,
    devices: MutableState<List<MemoDisplay>>,
    devicesLoaded: MutableState<Boolean>,
    deviceLoadFailed: MutableState<Boolean>,
    notes: MutableState<List<MemoNote>>,
    reminderNotes: MutableState<List<MemoNote>>,
    headGroups: MutableState<List<String>>,
    nextMemoCursor: MutableState<String?>,
    loadedOlderMemos: MutableState<Boolean>,
    firstMemoPageLoaded: MutableState<Boolean>,
    memoPageError: MutableState<String?>,
    loadingMoreMemos: MutableState<Boolean>,
    claim: MutableState<MemoClaim?>,
    paired: MutableState<MemoDisplay?>,
    guideStep: MutableIntState,
    roomEditor: MutableState<MemoDisplay?>,
    timeZoneRoomId: MutableState<String?>,
    invitingRoom: MutableState<MemoDisplay?>,
    remove: MutableState<MemoNote?>,
    archive: MutableState<MemoNote?>,
    archiveAttempt: MutableState<MemoArchiveAttempt?>,
    withdrawTargetId: MutableState<String?>,
    withdrawalRevisions: MutableState<Map<String, Int>>,
    chooseMemoTargets: MutableState<Boolean>,
    pairDialog: MutableState<Boolean>,
    pairingRestore: MutableState<MemoDisplay?>,
    editorSession: MutableState<MemoEditorSession?>,
    detailsId: MutableState<String?>,
    photoViewer: MutableState<Boolean>,
    profile: MutableState<PhoneProfile?>,
    profilePhoto: MutableState<ByteArray?>,
    nameEditor: MutableState<Boolean>,
    boardFilter: MutableState<MemoBoardFilter>,
    pendingBoardFilter: MutableState<MemoBoardFilter?>,
    page: MutableIntState,
    providerGeneration: MutableLongState,
    providerPending: MutableState<Boolean>,
    commercialInitial: MutableState<MemoCommercialResult?>,
    checkingCachedSession: MutableState<Boolean>,
    sessionCheckFailed: MutableState<Boolean>,
    providerConfigLoaded: MutableState<Boolean>,
    providerConfigFailed: MutableState<Boolean>,
    securityAction: MutableState<MemoSecurityAction?>,
    draftName: MutableState<String>,
    firstScreenOwner: MutableState<String?>,
    aboutOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    feedbackOpen: MutableState<Boolean>,
    followOpen: MutableState<Boolean>,
    accountDeletionOpen: MutableState<Boolean>,
    signOutConfirm: MutableState<Boolean>,
    error: MutableState<String?>,
    path: String,
    body: JsonObject?,
    silent: Boolean = false,
): JsonObject {
    // The session is captured before the request. The 401 handling below can then tell whether the
    // session that failed is still the one being held.
    val current = session.value
    try {
        // With no session, null is passed as the token. The answer is returned as the JsonObject
        // the call yields.
        return client.call(path, "POST", body, current?.accessToken)
    } catch (e: ApiException) {
        // Sign-out needs all three conditions. A request sent without a session never signs out,
        // and statuses other than 401 leave the session alone. If the session changed while the
        // request was in flight, for example after another sign-in, the newer session is kept.
        if (current != null && e.status == 401 && session.value == current) {
            // Saving null runs the full reset in saveSession: a new accountGeneration and every
            // account-scoped holder emptied.
            saveSession(
                session, client, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration,
                devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor,
                loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep,
                roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
                withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId,
                photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page,
                providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed,
                providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen,
                helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error, null,
            )
            // silent only suppresses the notice; the sign-out above still happens.
            if (!silent) homeNotice.show(tr("Your session ended. Sign in again.", "登录已过期，请重新登录。"))
        }
        // Every ApiException is rethrown after handling, so callers always see the failure. Other
        // exception types are not caught here and pass straight through.
        throw e
    }
}

/** Runs block with busy set; a failure other than cancellation becomes the error message. */
internal fun phoneAppAct(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, block: suspend () -> Unit) {
    // Both writes happen synchronously before launching, so the busy state shows and any stale
    // error disappears even before block starts.
    busy.value = true
    error.value = null
    // Running on Dispatchers.Main keeps block's start and the error and busy writes below on the
    // main thread.
    scope.launch(Dispatchers.Main) {
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into an error message; the finally block
            // still clears busy.
            throw e
        } catch (e: Exception) {
            // Only an ApiException with a non-null message shows that message. Any other
            // exception, or an ApiException without a message, gets the generic connection text
            // through tr.
            error.value = (e as? ApiException)?.message ?: tr("Cannot connect to Lorsaza Memo.", "无法连接 Lorsaza Memo。")
        } finally {
            // busy is cleared on success, on failure and on cancellation alike.
            busy.value = false
        }
    }
}
