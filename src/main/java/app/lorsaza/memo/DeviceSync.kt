/*
 * Saves an edited device with its room name and makes the shown device list match the result.
 * syncDevice hands a device-update action to authorized along with the screen state, and takes the
 * device it returns as the saved copy. On success that copy is merged into devices by id and the
 * room editor is closed. A version_conflict error instead reloads the board under the
 * boardRequests mutex, points the room editor at the reloaded copy of the device and throws the
 * error again. Any other failure passes straight to the caller and leaves devices and roomEditor
 * untouched.
 */
package app.lorsaza.memo

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.jallador.core.ApiException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Suspends until the update call and, on a conflict, the board reload have finished. Most
 * parameters are only passed through to authorized or refresh, so they must be the same state
 * holders the rest of the screen reads. The function ends by throwing whenever the save did not go
 * through, so callers must catch errors to tell success from failure.
 */
internal suspend fun syncDevice(
    client: MemoClient,
    device: MemoDisplay,
    roomName: MutableState<String>,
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
    boardRequests: Mutex,
    withdrawalKey: String,
    prefs: SharedPreferences,
    pairInput: MutableState<String>,
    notifications: MutableState<Boolean>,
    soundReminders: MutableState<Boolean>,
    boardRevision: MutableLongState,
    providers: MutableState<MemoProviders>
) {
    // savedDevice is whatever authorized returns for this update. It is only used in the merge
    // below, and only if no exception was thrown.
    val savedDevice = try {
        // UpdatedRoomRequest(client, device, roomName) is built first, as an argument, and that
        // action is handed to authorized. No other work runs before that call.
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
            error = error,
            block = UpdatedRoomRequest(client, device, roomName)
        )
    } catch (conflict: ApiException) {
        // Only an ApiException whose code is exactly version_conflict is handled here. Every other
        // ApiException, and any other exception type, goes to the caller without a reload, and the
        // editor stays as it was.
        if (conflict.code != "version_conflict") throw conflict
        // Reload the board so the editor shows the server's current copy, then report the conflict.
        phoneAppRefresh(
            boardRequests = boardRequests,
            session = session,
            accountGeneration = accountGeneration,
            client = client,
            activity = activity,
            deviceLoadFailed = deviceLoadFailed,
            pendingBoardFilter = pendingBoardFilter,
            memoPageError = memoPageError,
            devicesLoaded = devicesLoaded,
            devices = devices,
            withdrawalRevisions = withdrawalRevisions,
            withdrawalKey = withdrawalKey,
            prefs = prefs,
            claim = claim,
            pairingRestore = pairingRestore,
            paired = paired,
            pairInput = pairInput,
            error = error,
            pairDialog = pairDialog,
            notes = notes,
            detailsId = detailsId,
            reminderNotes = reminderNotes,
            notifications = notifications,
            soundReminders = soundReminders,
            editorSession = editorSession,
            photoViewer = photoViewer,
            chooseMemoTargets = chooseMemoTargets,
            boardFilter = boardFilter,
            boardRevision = boardRevision,
            headGroups = headGroups,
            nextMemoCursor = nextMemoCursor,
            loadedOlderMemos = loadedOlderMemos,
            firstMemoPageLoaded = firstMemoPageLoaded,
            loadingMoreMemos = loadingMoreMemos,
            providers = providers,
            scope = scope,
            homeNotice = homeNotice,
            withdrawalStatus = withdrawalStatus,
            accountNotice = accountNotice,
            guideStep = guideStep,
            roomEditor = roomEditor,
            timeZoneRoomId = timeZoneRoomId,
            invitingRoom = invitingRoom,
            remove = remove,
            archive = archive,
            archiveAttempt = archiveAttempt,
            withdrawTargetId = withdrawTargetId,
            profile = profile,
            profilePhoto = profilePhoto,
            nameEditor = nameEditor,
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
            signOutConfirm = signOutConfirm
        )
        // The lookup reads devices after refresh has returned, so it sees the reloaded list. If
        // that list no longer holds a device with this id, find gives null.
        val refreshed = devices.value.find { it.id == device.id }
        // The editor now holds the reloaded device rather than the user's rejected edit. If the
        // lookup found nothing, the value is null.
        roomEditor.value = refreshed
        // The same exception object is thrown again, so the caller can report the conflict. The
        // merge and the editor close below are skipped on this path.
        throw conflict
    }
    // Keep whichever copy carries the newer settings version.
    devices.value = devices.value.map { current ->
        if (current.id != savedDevice.id) return@map current
        // A missing settingsVersion counts as 0 on both sides. Two copies with no version
        // therefore compare as equal.
        val visibleVersion = current.settingsVersion ?: 0
        // The copy returned by the server gets the same null-to-0 rule, so the comparison never
        // has to handle null.
        val returnedVersion = savedDevice.settingsVersion ?: 0
        // The list keeps its own copy only when that copy's version is strictly higher. A tie goes
        // to the returned copy. Example: visible 5 and returned 4 keeps the visible copy. Visible
        // 3 and returned 3, or visible null and returned 2, both take the returned copy. If no
        // entry matches the id, the list is rebuilt with the same elements.
        if (visibleVersion > returnedVersion) current else savedDevice
    }
    // The editor is closed only on the success path, after the merge. On the conflict path it
    // holds the reloaded copy instead, and on other errors it keeps what it had.
    roomEditor.value = null
}
