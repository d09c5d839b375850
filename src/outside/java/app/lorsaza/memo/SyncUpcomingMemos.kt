/*
 * Runs a sync for each upcoming memo note at the same time by starting one async child per note in
 * the receiver coroutine scope, then waits for all of them. Every child calls syncMemoNote with
 * the same account id, client, pixel size and the same set of Compose state holders, so they all
 * read and write one shared UI state. The code sets no order among these writes. The separate
 * scope parameter is only passed on to each call, while the async children are started in the
 * receiver scope.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Syncs every upcoming memo concurrently and suspends until all of them are done.
suspend fun CoroutineScope.syncUpcomingMemos(
    upcoming: List<MemoNote>,
    pixels: Int,
    accountId: String,
    client: MemoClient,
    providers: MutableState<MemoProviders?>,
    session: MutableState<MemoSession?>,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    activity: MainActivity,
    accountGeneration: MutableLongState,
    devices: MutableState<List<MemoDisplay>?>,
    devicesLoaded: MutableState<Boolean>,
    deviceLoadFailed: MutableState<Boolean>,
    notes: MutableState<List<MemoNote>?>,
    reminderNotes: MutableState<List<MemoNote>?>,
    headGroups: MutableState<List<String>?>,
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
) {
    // The map starts every Deferred before anything is awaited, so the syncs overlap instead of
    // running one after another. For example, three notes give three running children, and the
    // call returns only when the slowest one finishes. An empty list gives an empty Deferred list,
    // and awaitAll returns at once. If any child fails, awaitAll throws that first exception
    // instead of returning. The results are thrown away, so callers only learn that the work is
    // complete.
    upcoming.map { note ->
        async {
            // Each child gets the same state holder instances, not copies, so a write made by one
            // sync, such as to notes, error or page, is visible to the others and to the UI. Only
            // the note argument differs between calls. Two syncs can finish in any order, so a
            // later write can replace an earlier one in the same holder.
            syncMemoNote(
                note,
                pixels,
                accountId,
                client,
                providers,
                session,
                scope,
                homeNotice,
                withdrawalStatus,
                accountNotice,
                activity,
                accountGeneration,
                devices,
                devicesLoaded,
                deviceLoadFailed,
                notes,
                reminderNotes,
                headGroups,
                nextMemoCursor,
                loadedOlderMemos,
                firstMemoPageLoaded,
                memoPageError,
                loadingMoreMemos,
                claim,
                paired,
                guideStep,
                roomEditor,
                timeZoneRoomId,
                invitingRoom,
                remove,
                archive,
                archiveAttempt,
                withdrawTargetId,
                withdrawalRevisions,
                chooseMemoTargets,
                pairDialog,
                pairingRestore,
                editorSession,
                detailsId,
                photoViewer,
                profile,
                profilePhoto,
                nameEditor,
                boardFilter,
                pendingBoardFilter,
                page,
                providerGeneration,
                providerPending,
                commercialInitial,
                checkingCachedSession,
                sessionCheckFailed,
                providerConfigLoaded,
                providerConfigFailed,
                securityAction,
                draftName,
                firstScreenOwner,
                aboutOpen,
                helpOpen,
                feedbackOpen,
                followOpen,
                accountDeletionOpen,
                signOutConfirm,
                error,
            )
        }
    }.awaitAll()
}
