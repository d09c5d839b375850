/*
 * Draws the waiting stage of phone pairing: a heading that names the room whose screen must accept
 * the request, two buttons that back out of the request, and an optional error line. All state
 * lives in Compose state holders passed in from outside, so this class holds no state of its own
 * and only reads and forwards them. Both buttons call cancelPhonePairing with the same full set of
 * holders and differ only in the chooseAnother flag. Because busy and error are read during
 * composition, the buttons and error line recompose whenever those values change.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Implements a composable function type with a ColumnScope receiver, so an instance can be passed
 * wherever a composable column body is expected and is invoked like a lambda. Every constructor
 * parameter except waiting, scope, client and activity is a shared state holder owned by the
 * caller. This class writes none of them itself. It passes them all to cancelPhonePairing, so a
 * new holder added there must also be added here, in both calls, or the build fails for any
 * parameter without a default. waiting is read once per composition, only for the room name in the
 * heading.
 */
internal class PhonePairingArea(
    private val waiting: MemoClaim,
    private val pairInput: MutableState<String>,
    private val pairDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val client: MemoClient,
    private val activity: MainActivity,
    private val guideStep: MutableIntState,
    private val timeZoneRoomId: MutableState<String?>,
    private val homeNotice: PhoneNoticeState,
    private val withdrawalStatus: PhoneNoticeState,
    private val page: MutableIntState,
    private val providerPending: MutableState<Boolean>,
    private val accountNotice: PhoneNoticeState,
    private val draftName: MutableState<String>,
    private val firstScreenOwner: MutableState<String?>,
    private val claim: MutableState<MemoClaim?>,
    private val pairingRestore: MutableState<MemoDisplay?>,
    private val paired: MutableState<MemoDisplay?>,
    private val error: MutableState<String?>,
    private val providers: MutableState<MemoProviders>,
    private val session: MutableState<MemoSession?>,
    private val accountGeneration: MutableLongState,
    private val devices: MutableState<List<MemoDisplay>>,
    private val devicesLoaded: MutableState<Boolean>,
    private val deviceLoadFailed: MutableState<Boolean>,
    private val notes: MutableState<List<MemoNote>>,
    private val reminderNotes: MutableState<List<MemoNote>>,
    private val headGroups: MutableState<List<String>>,
    private val nextMemoCursor: MutableState<String?>,
    private val loadedOlderMemos: MutableState<Boolean>,
    private val firstMemoPageLoaded: MutableState<Boolean>,
    private val memoPageError: MutableState<String?>,
    private val loadingMoreMemos: MutableState<Boolean>,
    private val roomEditor: MutableState<MemoDisplay?>,
    private val invitingRoom: MutableState<MemoDisplay?>,
    private val remove: MutableState<MemoNote?>,
    private val archive: MutableState<MemoNote?>,
    private val archiveAttempt: MutableState<MemoArchiveAttempt?>,
    private val withdrawTargetId: MutableState<String?>,
    private val withdrawalRevisions: MutableState<Map<String, Int>>,
    private val chooseMemoTargets: MutableState<Boolean>,
    private val editorSession: MutableState<MemoEditorSession?>,
    private val detailsId: MutableState<String?>,
    private val photoViewer: MutableState<Boolean>,
    private val profile: MutableState<PhoneProfile?>,
    private val profilePhoto: MutableState<ByteArray?>,
    private val nameEditor: MutableState<Boolean>,
    private val boardFilter: MutableState<MemoBoardFilter>,
    private val pendingBoardFilter: MutableState<MemoBoardFilter?>,
    private val providerGeneration: MutableLongState,
    private val commercialInitial: MutableState<MemoCommercialResult?>,
    private val checkingCachedSession: MutableState<Boolean>,
    private val sessionCheckFailed: MutableState<Boolean>,
    private val providerConfigLoaded: MutableState<Boolean>,
    private val providerConfigFailed: MutableState<Boolean>,
    private val securityAction: MutableState<MemoSecurityAction?>,
    private val aboutOpen: MutableState<Boolean>,
    private val helpOpen: MutableState<Boolean>,
    private val feedbackOpen: MutableState<Boolean>,
    private val followOpen: MutableState<Boolean>,
    private val accountDeletionOpen: MutableState<Boolean>,
    private val signOutConfirm: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    // Runs with the given ColumnScope as receiver, so the heading, buttons and error text are
    // emitted as children of the caller's column, stacked in source order from top to bottom.
    // Nothing here is remembered between compositions, so each recomposition rebuilds the same
    // four parts from the current state values.
    @Composable
    override fun invoke(columnScope: ColumnScope) = with (columnScope) {
        // The first string is a format pattern whose %s is replaced by waiting.name. For a room
        // named Kitchen, the English pattern yields "Confirm on Kitchen". tr picks between the
        // English and Chinese versions of each text, and 26.sp is the heading's text size.
        PhoneAuthHeading(
            String.format(tr("Confirm on %s", "请在 %s 上确认"), waiting.name),
            tr("Accept the request on this room’s screen to finish connecting.", "请在该房间的实体屏幕上确认连接。"),
            26.sp,
        )
        // Primary way back out of the pending request, with chooseAnother left at its default. Its
        // label comes from PairingCancelLabel(providers), so the wording depends on the current
        // providers value rather than a fixed string.
        TextButton(
            onClick = {
                // The last parameter is left at its default here.
                cancelPhonePairing(
                    claim = claim,
                    pairingRestore = pairingRestore,
                    paired = paired,
                    pairInput = pairInput,
                    error = error,
                    pairDialog = pairDialog,
                    providers = providers,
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
                    busy = busy,
                )
            },
            enabled = !busy.value,
            content = PairingCancelLabel(providers),
        )
        // Same call as the button above, with chooseAnother = true added as the only difference.
        // Any change to the argument list has to be made in both places so the two buttons keep
        // acting on the same state.
        TextButton(
            onClick = {
                cancelPhonePairing(
                    claim = claim,
                    pairingRestore = pairingRestore,
                    paired = paired,
                    pairInput = pairInput,
                    error = error,
                    pairDialog = pairDialog,
                    providers = providers,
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
                    busy = busy,
                    chooseAnother = true,
                )
            },
            enabled = !busy.value,
            content = { Text(tr("Choose another room", "选择其他房间")) },
        )
        // Copied into a local val so the null check and the Text call use one snapshot read. Smart
        // casting to String also works on the local, where it could not on the state property.
        val message = error.value
        // The error line is only added when a message exists. With error.value null, the column
        // ends after the second button and nothing takes its place.
        if (message != null) {
            // Drawn in the theme's error colour and centred, below both buttons. The message is
            // shown exactly as stored in error, with no translation through tr, so whatever writes
            // error decides its language.
            Text(
                message,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
        }
    }
}
