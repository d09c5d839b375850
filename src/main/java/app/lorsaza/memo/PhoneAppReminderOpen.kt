/*
 * Opens the Memo named by a reminder target, first loading provider settings if needed and then
 * taking the note either from the server or from the local list. A snapshot of account generation,
 * board revision, page and open details is taken first, and a local checker compares it with live
 * state after each suspension and on every failure. When the checker fails, the attempt ends with
 * a plain CancellationException instead of a result or error. On success the note is merged into
 * the shared notes list, the board revision is bumped, and page and detailsId are set so the note
 * shows.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jallador.core.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// Opens the reminder's Memo only while the account, board, route and
// navigation state captured at the start are still current; otherwise the
// attempt ends with a cancellation.
internal suspend fun phoneAppReminderOpen(
    accountBinding: String,
    target: MemoReminderTarget,
    accountGeneration: MutableLongState,
    boardRevision: MutableLongState,
    page: MutableIntState,
    detailsId: MutableState<String?>,
    providerConfigLoaded: MutableState<Boolean>,
    client: MemoClient,
    providers: MutableState<MemoProviders>,
    providerConfigFailed: MutableState<Boolean>,
    activity: MainActivity,
    editorSession: MutableState<MemoEditorSession?>,
    session: MutableState<MemoSession?>,
    devicesLoaded: MutableState<Boolean>,
    devices: MutableState<List<MemoDisplay>>,
    pairDialog: MutableState<Boolean>,
    claim: MutableState<MemoClaim?>,
    paired: MutableState<MemoDisplay?>,
    roomEditor: MutableState<MemoDisplay?>,
    nameEditor: MutableState<Boolean>,
    securityAction: MutableState<MemoSecurityAction?>,
    firstScreenOwner: MutableState<String?>,
    reminderSettings: MutableState<Boolean>,
    accountDeletionOpen: MutableState<Boolean>,
    signOutConfirm: MutableState<Boolean>,
    timeZoneRoomId: MutableState<String?>,
    replacementRoom: MutableState<MemoDisplay?>,
    remove: MutableState<MemoNote?>,
    archive: MutableState<MemoNote?>,
    disconnect: MutableState<MemoDisplay?>,
    invitingRoom: MutableState<MemoDisplay?>,
    aboutOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    feedbackOpen: MutableState<Boolean>,
    followOpen: MutableState<Boolean>,
    textSizeDialog: MutableState<Boolean>,
    chooseLanguage: MutableState<Boolean>,
    notes: MutableState<List<MemoNote>>,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    deviceLoadFailed: MutableState<Boolean>,
    reminderNotes: MutableState<List<MemoNote>>,
    headGroups: MutableState<List<String>>,
    nextMemoCursor: MutableState<String?>,
    loadedOlderMemos: MutableState<Boolean>,
    firstMemoPageLoaded: MutableState<Boolean>,
    memoPageError: MutableState<String?>,
    loadingMoreMemos: MutableState<Boolean>,
    guideStep: MutableIntState,
    archiveAttempt: MutableState<MemoArchiveAttempt?>,
    withdrawTargetId: MutableState<String?>,
    withdrawalRevisions: MutableState<Map<String, Int>>,
    chooseMemoTargets: MutableState<Boolean>,
    pairingRestore: MutableState<MemoDisplay?>,
    photoViewer: MutableState<Boolean>,
    profile: MutableState<PhoneProfile?>,
    profilePhoto: MutableState<ByteArray?>,
    boardFilter: MutableState<MemoBoardFilter>,
    pendingBoardFilter: MutableState<MemoBoardFilter?>,
    providerGeneration: MutableLongState,
    providerPending: MutableState<Boolean>,
    commercialInitial: MutableState<MemoCommercialResult?>,
    checkingCachedSession: MutableState<Boolean>,
    sessionCheckFailed: MutableState<Boolean>,
    draftName: MutableState<String>,
    error: MutableState<String?>
) {
    // State captured when the attempt starts.
    val startedGeneration = accountGeneration.value
    val startedBinding = accountBinding
    val startedBoardRevision = boardRevision.value
    val startedPage = page.value
    val startedDetailsId = detailsId.value

    // Rereads every live value on each call rather than caching, because the state may change
    // during any suspension. It passes only when the snapshot still matches, no reminder target is
    // pending on the activity, and reminderNavigationBlocked returns false for the editor and
    // dialog states handed to it.
    fun reminderExecutionStillCurrent(): Boolean =
        startedGeneration == accountGeneration.value &&
            startedBinding == accountBinding &&
            startedBoardRevision == boardRevision.value &&
            startedPage == page.value &&
            startedDetailsId == detailsId.value &&
            activity.memoReminderTarget.value == null &&
            !reminderNavigationBlocked(
                editorSession = editorSession,
                session = session,
                devicesLoaded = devicesLoaded,
                devices = devices,
                pairDialog = pairDialog,
                claim = claim,
                paired = paired,
                roomEditor = roomEditor,
                nameEditor = nameEditor,
                securityAction = securityAction,
                firstScreenOwner = firstScreenOwner,
                reminderSettings = reminderSettings,
                accountDeletionOpen = accountDeletionOpen,
                signOutConfirm = signOutConfirm,
                timeZoneRoomId = timeZoneRoomId,
                replacementRoom = replacementRoom,
                remove = remove,
                archive = archive,
                disconnect = disconnect,
                invitingRoom = invitingRoom,
                aboutOpen = aboutOpen,
                helpOpen = helpOpen,
                feedbackOpen = feedbackOpen,
                followOpen = followOpen,
                textSizeDialog = textSizeDialog,
                chooseLanguage = chooseLanguage
            )
    // Every Exception raised inside, including the CancellationExceptions thrown here (a subclass
    // of Exception), reaches the catch at the end, which rechecks currency before rethrowing.
    try {
        // Provider settings are fetched only when not yet loaded; whatever providers.value holds
        // afterwards decides below whether the server is asked for the note.
        if (!providerConfigLoaded.value) {
            fetchProviderConfig(
                client = client,
                providers = providers,
                providerConfigLoaded = providerConfigLoaded,
                providerConfigFailed = providerConfigFailed
            )
        }
        // fetchProviderConfig may suspend, so the user could have switched account, board or
        // screen meanwhile; the check runs before any further work.
        if (!reminderExecutionStillCurrent()) {
            throw CancellationException()
        }
        // Read before any server call; used only on the path without commercial operations.
        val currentNote = notes.value.firstOrNull { it.id == target.noteId }
        val authoritativeNote =
            if (providers.value.commercialOperations) {
                try {
                    authorized(
                        client = client,
                        session = session,
                        scope = scope,
                        homeNotice = homeNotice,
                        withdrawalStatus = withdrawalStatus,
                        accountNotice = accountNotice,
                        activity = activity,
                        accountGeneration = accountGeneration,
                        devices = devices,
                        devicesLoaded = devicesLoaded,
                        deviceLoadFailed = deviceLoadFailed,
                        notes = notes,
                        reminderNotes = reminderNotes,
                        headGroups = headGroups,
                        nextMemoCursor = nextMemoCursor,
                        loadedOlderMemos = loadedOlderMemos,
                        firstMemoPageLoaded = firstMemoPageLoaded,
                        memoPageError = memoPageError,
                        loadingMoreMemos = loadingMoreMemos,
                        claim = claim,
                        paired = paired,
                        guideStep = guideStep,
                        roomEditor = roomEditor,
                        timeZoneRoomId = timeZoneRoomId,
                        invitingRoom = invitingRoom,
                        remove = remove,
                        archive = archive,
                        archiveAttempt = archiveAttempt,
                        withdrawTargetId = withdrawTargetId,
                        withdrawalRevisions = withdrawalRevisions,
                        chooseMemoTargets = chooseMemoTargets,
                        pairDialog = pairDialog,
                        pairingRestore = pairingRestore,
                        editorSession = editorSession,
                        detailsId = detailsId,
                        photoViewer = photoViewer,
                        profile = profile,
                        profilePhoto = profilePhoto,
                        nameEditor = nameEditor,
                        boardFilter = boardFilter,
                        pendingBoardFilter = pendingBoardFilter,
                        page = page,
                        providerGeneration = providerGeneration,
                        providerPending = providerPending,
                        commercialInitial = commercialInitial,
                        checkingCachedSession = checkingCachedSession,
                        sessionCheckFailed = sessionCheckFailed,
                        providerConfigLoaded = providerConfigLoaded,
                        providerConfigFailed = providerConfigFailed,
                        securityAction = securityAction,
                        draftName = draftName,
                        firstScreenOwner = firstScreenOwner,
                        aboutOpen = aboutOpen,
                        helpOpen = helpOpen,
                        feedbackOpen = feedbackOpen,
                        followOpen = followOpen,
                        accountDeletionOpen = accountDeletionOpen,
                        signOutConfirm = signOutConfirm,
                        error = error
                    ) {
                        ReminderNoteFetch(client, target).fetch(it)
                    }
                } catch (exception: ApiException) {
                    // Staleness is checked before the error is translated, so a failure from an
                    // abandoned attempt surfaces as cancellation, not as a message.
                    if (!reminderExecutionStillCurrent()) {
                        throw CancellationException()
                    }
                    // These three statuses become memo_unavailable with the original status kept;
                    // for example a 410 yields memo_unavailable with status 410, while a 500 is
                    // rethrown unchanged.
                    if (exception.status in listOf(403, 404, 410)) {
                        throw ApiException(
                            "memo_unavailable",
                            tr("This Memo is no longer available.", "这条 Memo 已不可用。"),
                            exception.status
                        )
                    }
                    throw exception
                }
            } else if (currentNote != null) {
                // Without commercial operations the local list is the only source, so the note is
                // used as already loaded.
                currentNote
            } else {
                // No local copy and no server lookup means the Memo cannot be shown; reported as a
                // 404 unavailable error.
                throw ApiException(
                    "memo_unavailable",
                    tr("This Memo is no longer available.", "这条 Memo 已不可用。"),
                    404
                )
            }

        // The server call also suspends, so currency is checked again before anything shared is
        // written.
        if (!reminderExecutionStillCurrent()) {
            throw CancellationException()
        }
        // Both conditions guard against a result that cannot be displayed: the returned id must
        // equal the target id, and its displayId must match a loaded device. For example a note on
        // display d2 while devices holds only d1 is reported as unavailable.
        if (authoritativeNote.id != target.noteId ||
            devices.value.none { it.id == authoritativeNote.displayId }
        ) {
            throw ApiException(
                "memo_unavailable",
                tr("This Memo is no longer available.", "这条 Memo 已不可用。"),
                404
            )
        }
        // A newer local copy wins; otherwise the fetched note keeps the local
        // image variants when it has none and the image is unchanged.
        val existing = notes.value.firstOrNull { it.id == authoritativeNote.id }
        // Example: local version 5, fetched version 4 gives the local note. Fetched version 5 with
        // null imageVariants and an equal imageHash gets the local variants; with a different hash
        // the variants stay null.
        val protectedNote =
            if (existing == null || existing.version <= authoritativeNote.version) {
                authoritativeNote.copy(
                    imageVariants =
                        authoritativeNote.imageVariants
                            ?: existing?.imageVariants?.takeIf {
                                // Variants are reused only when both copies describe the same
                                // image.
                                authoritativeNote.imageHash == existing.imageHash
                            }
                )
            } else {
                existing
            }
        // Bumping the revision makes any other open attempt that captured the old revision fail
        // its currency check and cancel.
        boardRevision.value += 1
        // Removing by id before appending keeps exactly one copy of the note, placed at the end of
        // the list.
        notes.value = notes.value.filter { it.id != protectedNote.id } + protectedNote
        page.value = 1
        // Setting detailsId last, after the note is in the list, means the opened id always has a
        // matching entry.
        detailsId.value = protectedNote.id
    } catch (exception: Exception) {
        // Errors (non-Exception throwables) are not caught here. For caught exceptions, a stale
        // attempt always ends as a fresh CancellationException; a current one rethrows the
        // original, so callers still see memo_unavailable and other API errors.
        if (!reminderExecutionStillCurrent()) {
            throw CancellationException()
        }
        throw exception
    }
}
