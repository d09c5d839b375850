/*
 * Shows a status line while the user's screens are loading and, if loading has failed, offers a
 * retry button. The retry runs one phoneAppRefresh over the app-wide state holders this class
 * receives through phoneAppAct, together with the coroutine scope, the busy flag and the error
 * holder. Of all the injected state, only deviceLoadFailed and busy are read during composition.
 * Every other holder is passed through untouched, so the reload can reset or refill the same state
 * that the rest of the UI reads. No state is copied here; only the references are forwarded.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Works as a composable content lambda taking a ColumnScope, so it can be called from any column
 * body. The constructor only stores references to state and services that its
 * caller owns. Nothing is read until invoke runs, and later writes made elsewhere are seen at the
 * next recomposition. Adding a field that the reload needs means adding it here and forwarding it
 * in the phoneAppRefresh call below, since that reload is built only from these fields.
 */
internal class DeviceLoadStatus(
    private val scope: CoroutineScope,
    private val boardRequests: Mutex,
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
    private val withdrawalKey: String,
    private val prefs: SharedPreferences,
    private val pairInput: MutableState<String>,
    private val deviceLoadFailed: MutableState<Boolean>,
    private val session: MutableState<MemoSession?>,
    private val accountGeneration: MutableLongState,
    private val pendingBoardFilter: MutableState<MemoBoardFilter?>,
    private val memoPageError: MutableState<String?>,
    private val devicesLoaded: MutableState<Boolean>,
    private val devices: MutableState<List<MemoDisplay>>,
    private val withdrawalRevisions: MutableState<Map<String, Int>>,
    private val claim: MutableState<MemoClaim?>,
    private val pairingRestore: MutableState<MemoDisplay?>,
    private val paired: MutableState<MemoDisplay?>,
    private val error: MutableState<String?>,
    private val notes: MutableState<List<MemoNote>>,
    private val detailsId: MutableState<String?>,
    private val reminderNotes: MutableState<List<MemoNote>>,
    private val notifications: MutableState<Boolean>,
    private val soundReminders: MutableState<Boolean>,
    private val editorSession: MutableState<MemoEditorSession?>,
    private val photoViewer: MutableState<Boolean>,
    private val chooseMemoTargets: MutableState<Boolean>,
    private val boardFilter: MutableState<MemoBoardFilter>,
    private val boardRevision: MutableLongState,
    private val headGroups: MutableState<List<String>>,
    private val nextMemoCursor: MutableState<String?>,
    private val loadedOlderMemos: MutableState<Boolean>,
    private val firstMemoPageLoaded: MutableState<Boolean>,
    private val loadingMoreMemos: MutableState<Boolean>,
    private val providers: MutableState<MemoProviders>,
    private val roomEditor: MutableState<MemoDisplay?>,
    private val invitingRoom: MutableState<MemoDisplay?>,
    private val remove: MutableState<MemoNote?>,
    private val archive: MutableState<MemoNote?>,
    private val archiveAttempt: MutableState<MemoArchiveAttempt?>,
    private val withdrawTargetId: MutableState<String?>,
    private val profile: MutableState<PhoneProfile?>,
    private val profilePhoto: MutableState<ByteArray?>,
    private val nameEditor: MutableState<Boolean>,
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

    // Reads deviceLoadFailed.value and busy.value inside composition, so Compose recomposes this
    // content whenever either one changes. The columnScope parameter is not used; the text and
    // button are simply emitted into the column that calls this.
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Both texts follow the same flag, so exactly one message shows at a time. For example,
        // while deviceLoadFailed is false the user sees only the loading message. Once it turns
        // true, the failure message takes its place and the retry button below appears. Each
        // message is given to tr in both English and Chinese.
        Text(
            if (deviceLoadFailed.value) tr("Couldn’t load your screens.", "无法加载你的屏幕。")
            else tr("Loading your screens…", "正在加载你的屏幕…"),
        )
        // The retry button exists only in the failed state. While loading is still under way, no
        // button is shown at all.
        if (deviceLoadFailed.value) {
            // The button is disabled whenever busy is true, so no second retry can be started from
            // here while busy holds. Named arguments are used for phoneAppRefresh, so the order
            // of the list does not matter, but every holder has to be named. The click itself does
            // no loading: it wraps the reload together with scope, busy and error, and passes them
            // to phoneAppAct.
            TextButton(
                enabled = !busy.value,
                onClick = {
                    phoneAppAct(
                        scope,
                        busy,
                        error,
                        { phoneAppRefresh(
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
                            signOutConfirm = signOutConfirm,
                        ) },
                    )
                },
            ) { Text(tr("Try Again", "重试")) }
        }
    }
}
