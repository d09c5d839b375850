/*
 * Renders the 保存 button and, when it is tapped, bundles the screen's shared Compose state holders
 * into one PhoneAppAction, which it hands to phoneAppAct along with the scope, the busy flag and
 * the error holder. The constructor takes every holder once from its caller. invoke() then runs
 * during composition: it derives the enabled flag from busy and the draft name and remembers a
 * click lambda. Nothing happens at construction time, and all work starts on click. This class
 * only reads busy and draftName and never writes any holder itself.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Keeps references to the state holders, not snapshots of their values. Many parameters share the
 * same MutableState type, so swapping two of them at the call site still compiles, and the
 * compiler will not catch the mistake.
 */
internal class PhoneAppActButton(
    private val scope: CoroutineScope,
    private val client: MemoClient,
    private val activity: MainActivity,
    private val guideStep: MutableIntState,
    private val timeZoneRoomId: MutableState<String?>,
    private val homeNotice: PhoneNoticeState,
    private val withdrawalStatus: PhoneNoticeState,
    private val pairDialog: MutableState<Boolean>,
    private val page: MutableIntState,
    private val providerPending: MutableState<Boolean>,
    private val accountNotice: PhoneNoticeState,
    private val draftName: MutableState<String>,
    private val firstScreenOwner: MutableState<String?>,
    private val boardRequests: Mutex,
    private val withdrawalKey: String,
    private val prefs: SharedPreferences,
    private val pairInput: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val profile: MutableState<PhoneProfile?>,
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
    private val claim: MutableState<MemoClaim?>,
    private val paired: MutableState<MemoDisplay?>,
    private val roomEditor: MutableState<MemoDisplay?>,
    private val invitingRoom: MutableState<MemoDisplay?>,
    private val remove: MutableState<MemoNote?>,
    private val archive: MutableState<MemoNote?>,
    private val archiveAttempt: MutableState<MemoArchiveAttempt?>,
    private val withdrawTargetId: MutableState<String?>,
    private val withdrawalRevisions: MutableState<Map<String, Int>>,
    private val chooseMemoTargets: MutableState<Boolean>,
    private val pairingRestore: MutableState<MemoDisplay?>,
    private val editorSession: MutableState<MemoEditorSession?>,
    private val detailsId: MutableState<String?>,
    private val photoViewer: MutableState<Boolean>,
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
    private val error: MutableState<String?>,
    private val notifications: MutableState<Boolean>,
    private val soundReminders: MutableState<Boolean>,
    private val boardRevision: MutableLongState,
    private val providers: MutableState<MemoProviders>,
) {
    // Because this is an operator invoke, a caller composes the button by writing the instance
    // followed by (), just like calling a composable function.
    @Composable operator fun invoke() {
        // The button is disabled while busy is true or while memoDisplayName returns null for the
        // current draft. Both are Compose state reads, so a change to either one recomposes this
        // and updates enabled.
        val enabled = !busy.value && memoDisplayName(draftName.value) != null
        // The outer braces are remember's calculation, and the inner braces are the click lambda
        // it caches. The cache is rebuilt only when one of the listed keys changes identity. The
        // holders from profile onward, along with busy and error, are not keys, so the lambda
        // keeps whichever of those objects it captured when it was built.
        val act = remember(scope, client, activity, guideStep, timeZoneRoomId, homeNotice, withdrawalStatus, pairDialog, page, providerPending, accountNotice, draftName, firstScreenOwner, boardRequests, withdrawalKey, prefs, pairInput) { {
            // A fresh PhoneAppAction is built on every tap, so each tap gets the same holder
            // objects but no leftover state from an earlier tap. busy and error are passed
            // directly rather than inside the action. scope is passed both directly and inside it.
            phoneAppAct(
                scope,
                busy,
                error,
                PhoneAppAction(
                    scope = scope,
                    client = client,
                    activity = activity,
                    guideStep = guideStep,
                    timeZoneRoomId = timeZoneRoomId,
                    homeNotice = homeNotice,
                    withdrawalStatus = withdrawalStatus,
                    pairDialog = pairDialog,
                    page = page,
                    providerPending = providerPending,
                    accountNotice = accountNotice,
                    draftName = draftName,
                    firstScreenOwner = firstScreenOwner,
                    boardRequests = boardRequests,
                    withdrawalKey = withdrawalKey,
                    prefs = prefs,
                    pairInput = pairInput,
                    profile = profile,
                    session = session,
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
                    roomEditor = roomEditor,
                    invitingRoom = invitingRoom,
                    remove = remove,
                    archive = archive,
                    archiveAttempt = archiveAttempt,
                    withdrawTargetId = withdrawTargetId,
                    withdrawalRevisions = withdrawalRevisions,
                    chooseMemoTargets = chooseMemoTargets,
                    pairingRestore = pairingRestore,
                    editorSession = editorSession,
                    detailsId = detailsId,
                    photoViewer = photoViewer,
                    profilePhoto = profilePhoto,
                    nameEditor = nameEditor,
                    boardFilter = boardFilter,
                    pendingBoardFilter = pendingBoardFilter,
                    providerGeneration = providerGeneration,
                    commercialInitial = commercialInitial,
                    checkingCachedSession = checkingCachedSession,
                    sessionCheckFailed = sessionCheckFailed,
                    providerConfigLoaded = providerConfigLoaded,
                    providerConfigFailed = providerConfigFailed,
                    securityAction = securityAction,
                    aboutOpen = aboutOpen,
                    helpOpen = helpOpen,
                    feedbackOpen = feedbackOpen,
                    followOpen = followOpen,
                    accountDeletionOpen = accountDeletionOpen,
                    signOutConfirm = signOutConfirm,
                    error = error,
                    notifications = notifications,
                    soundReminders = soundReminders,
                    boardRevision = boardRevision,
                    providers = providers,
                ),
            )
        } }
        // maxLines = 1 with softWrap = false keeps the label on one line instead of wrapping it in
        // a narrow space. onClick is the cached lambda, so recomposition does not create a new
        // handler.
        TextButton(onClick = act, enabled = enabled) { Text("保存", maxLines = 1, softWrap = false) }
    }
}
