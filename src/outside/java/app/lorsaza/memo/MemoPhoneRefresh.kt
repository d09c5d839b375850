/*
 * Runs the phone screen's full refresh as a suspend call. It takes the screen's Compose state
 * holders plus the client, preferences, a mutex, a coroutine scope and the activity. All of them
 * are passed on to the longer memoPhoneRefresh overload, which takes the Mutex first. Its only
 * logic of its own is an optional provider-config fetch placed ahead of that call. Because every
 * argument is a shared MutableState holder, whatever the fetch writes is what the refresh reads,
 * and both calls' writes reach the UI.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// When a board filter is pending but the loaded providers don't report board
// filter support, the provider config is fetched again first; the full refresh
// runs after that in either case.
internal suspend fun memoPhoneRefresh(
    pendingBoardFilter: MutableState<MemoBoardFilter?>,
    providers: MutableState<MemoProviders>,
    client: MemoClient,
    providerConfigLoaded: MutableState<Boolean>,
    providerConfigFailed: MutableState<Boolean>,
    boardRequests: Mutex,
    session: MutableState<MemoSession>,
    accountGeneration: MutableLongState,
    activity: MainActivity,
    deviceLoadFailed: MutableState<Boolean>,
    memoPageError: MutableState<String>,
    devicesLoaded: MutableState<Boolean>,
    devices: MutableState<List<MemoDisplay>>,
    withdrawalRevisions: MutableState<Map<String, Int>>,
    withdrawalKey: String,
    prefs: SharedPreferences,
    claim: MutableState<MemoClaim?>,
    pairingRestore: MutableState<MemoDisplay?>,
    paired: MutableState<MemoDisplay?>,
    pairInput: MutableState<String>,
    error: MutableState<String?>,
    pairDialog: MutableState<Boolean>,
    notes: MutableState<List<MemoNote>>,
    detailsId: MutableState<String?>,
    reminderNotes: MutableState<List<MemoNote>>,
    notifications: MutableState<Boolean>,
    soundReminders: MutableState<Boolean>,
    editorSession: MutableState<MemoEditorSession?>,
    photoViewer: MutableState<Boolean>,
    chooseMemoTargets: MutableState<Boolean>,
    boardFilter: MutableState<MemoBoardFilter?>,
    boardRevision: MutableLongState,
    headGroups: MutableState<List<String>>,
    nextMemoCursor: MutableState<String?>,
    loadedOlderMemos: MutableState<Boolean>,
    firstMemoPageLoaded: MutableState<Boolean>,
    loadingMoreMemos: MutableState<Boolean>,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    guideStep: MutableIntState,
    roomEditor: MutableState<MemoDisplay?>,
    timeZoneRoomId: MutableState<String?>,
    invitingRoom: MutableState<MemoDisplay?>,
    remove: MutableState<MemoNote?>,
    archive: MutableState<MemoNote?>,
    archiveAttempt: MutableState<MemoArchiveAttempt?>,
    withdrawTargetId: MutableState<String?>,
    profile: MutableState<PhoneProfile>,
    profilePhoto: MutableState<ByteArray?>,
    nameEditor: MutableState<Boolean>,
    page: MutableIntState,
    providerGeneration: MutableLongState,
    providerPending: MutableState<Boolean>,
    commercialInitial: MutableState<MemoCommercialResult?>,
    checkingCachedSession: MutableState<Boolean>,
    sessionCheckFailed: MutableState<Boolean>,
    securityAction: MutableState<MemoSecurityAction?>,
    draftName: MutableState<String>,
    firstScreenOwner: MutableState<String>,
    aboutOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    feedbackOpen: MutableState<Boolean>,
    followOpen: MutableState<Boolean>,
    accountDeletionOpen: MutableState<Boolean>,
    signOutConfirm: MutableState<Boolean>,
) {
        // Both conditions must hold for the fetch. With no pending filter (null), the fetch is
        // skipped even when support is false. With a pending filter and memoBoardFilters already
        // true, it is also skipped. Only a pending filter together with false support triggers a
        // config fetch, followed by the refresh.
        if (pendingBoardFilter.value != null && !providers.value.memoBoardFilters) {
            // The same providers, providerConfigLoaded and providerConfigFailed holders go to the
            // refresh below, and this call returns before that refresh starts. Its result is not
            // checked here, so a failed fetch does not stop the refresh.
            memoPhoneFetchProviderConfig(client, providers, providerConfigLoaded, providerConfigFailed)
        }
        // This call resolves to the overload whose first parameter is a Mutex, so it does not
        // recurse into this function. Its argument order differs from this function's own
        // parameter order. Many arguments share the type MutableState<Boolean>, so swapping two of
        // them still compiles but silently wires the wrong flag.
        memoPhoneRefresh(
            boardRequests, session, accountGeneration, client, activity, deviceLoadFailed,
            pendingBoardFilter, memoPageError, devicesLoaded, devices, withdrawalRevisions,
            withdrawalKey, prefs, claim, pairingRestore, paired, pairInput, error, pairDialog,
            notes, detailsId, reminderNotes, notifications, soundReminders, editorSession,
            photoViewer, chooseMemoTargets, boardFilter, boardRevision, headGroups, nextMemoCursor,
            loadedOlderMemos, firstMemoPageLoaded, loadingMoreMemos, providers, scope, homeNotice,
            withdrawalStatus, accountNotice, guideStep, roomEditor, timeZoneRoomId, invitingRoom,
            remove, archive, archiveAttempt, withdrawTargetId, profile, profilePhoto, nameEditor, page,
            providerGeneration, providerPending, commercialInitial, checkingCachedSession,
            sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction,
            draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen,
            accountDeletionOpen, signOutConfirm,
        )
}
