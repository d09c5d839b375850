/*
 * Runs one session step for the phone app in a fixed order. It first passes the shared Compose
 * state holders to phoneAppAuthorized, together with the value phoneAppAuthorizedBlock builds from
 * the client and the optional device. It then clears the disconnect target and passes an
 * overlapping set of holders to phoneAppRefresh. No state is created or kept here: every holder
 * belongs to the caller, and both callees receive the very same objects, so whatever the first
 * call writes into them is what the second call reads. Beyond this sequencing the function adds no
 * logic of its own.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Every holder is taken by reference, so the parameter list doubles as the contract for what the
 * two callees may touch. The device is used only to build the authorized block, and disconnect is
 * only cleared. boardRequests, withdrawalKey, preferences, pairInput, notifications,
 * soundReminders, boardRevision and providers go only to the refresh step. A new holder means
 * deciding which of the two calls needs it and threading it through here.
 */
internal suspend fun disconnectDevice(
    client: MemoClient,
    device: MemoDisplay,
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
    disconnect: MutableState<MemoDisplay?>,
    boardRequests: Mutex,
    withdrawalKey: String,
    preferences: SharedPreferences,
    pairInput: MutableState<String>,
    notifications: MutableState<Boolean>,
    soundReminders: MutableState<Boolean>,
    boardRevision: MutableLongState,
    providers: MutableState<MemoProviders>
) {
    // These arguments are positional, and many neighbours share a type, such as the run of
    // MutableState<Boolean> flags, so swapping two of them still compiles but wires the wrong
    // flag; keep this order matched to phoneAppAuthorized's parameters. Kotlin evaluates arguments
    // left to right, so DeleteDeviceAction(client, device) runs before phoneAppAuthorized
    // starts, and a null device reaches that builder first. If this call throws, the clearing and
    // refresh below never run.
    authorized(client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed,
        providerConfigLoaded, providerConfigFailed,
        securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen,
        feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error,
        DeleteDeviceAction(client, device)
    )
    // This runs only after the authorized call returns and before the refresh, so the refresh step
    // always starts with no disconnect target set; disconnect is not forwarded to either callee.
    disconnect.value = null
    // Unlike the call above, this call uses named arguments, so their order does not matter and
    // new holders can be added anywhere in the list. The boardRequests Mutex is the caller's own
    // object, so any locking phoneAppRefresh does on it also coordinates with every other holder
    // of the same lock.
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
        prefs = preferences,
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
}
