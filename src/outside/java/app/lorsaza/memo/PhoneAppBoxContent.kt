package app.lorsaza.memo

import android.content.SharedPreferences
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Box content of the phone app screen; holds the state, scroll, focus and launcher values it captures from the screen.
internal class PhoneAppBoxContent(
private val authWelcome: Boolean,
private val boardPage: Boolean,
private val visibleEditor: Editor,
private val screenScroll: ScrollState,
private val editor: Editor,
private val client: MemoClient,
private val chooseLanguage: MutableState<Boolean>,
private val scope: CoroutineScope,
private val providerPending: MutableState<Boolean>,
private val prefs: SharedPreferences,
private val activity: MainActivity,
private val guideStep: MutableIntState,
private val timeZoneRoomId: MutableState<String>,
private val homeNotice: PhoneNoticeState,
private val withdrawalStatus: PhoneNoticeState,
private val pairDialog: MutableState<Boolean>,
private val page: MutableIntState,
private val accountNotice: PhoneNoticeState,
private val draftName: MutableState<String>,
private val firstScreenOwner: MutableState<String>,
private val authFocus: FocusManager,
private val authKeyboard: SoftwareKeyboardController?,
private val authScroll: ScrollState,
private val createProfile: Boolean,
private val firstScreen: Boolean,
private val pairInput: MutableState<String>,
private val preview: Boolean,
private val boardScroll: LazyListState,
private val boardRequests: Mutex,
private val withdrawalKey: String,
private val accountId: String,
private val pairingOpen: Boolean,
private val notes: MutableState<List<MemoNote>>,
private val detailsId: MutableState<String>,
private val session: MutableState<MemoSession?>,
private val commercialInitial: MutableState<MemoCommercialResult?>,
private val providers: MutableState<MemoProviders?>,
private val providerConfigLoaded: MutableState<Boolean>,
private val providerConfigFailed: MutableState<Boolean>,
private val busy: MutableState<Boolean>,
private val error: MutableState<String?>,
private val helpOpen: MutableState<Boolean>,
private val providerGeneration: MutableLongState,
private val accountGeneration: MutableLongState,
private val devices: MutableState<List<MemoDisplay>>,
private val devicesLoaded: MutableState<Boolean>,
private val deviceLoadFailed: MutableState<Boolean>,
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
private val withdrawTargetId: MutableState<String>,
private val withdrawalRevisions: MutableState<Map<String, Int>>,
private val chooseMemoTargets: MutableState<Boolean>,
private val pairingRestore: MutableState<MemoDisplay>,
private val editorSession: MutableState<MemoEditorSession?>,
private val photoViewer: MutableState<Boolean>,
private val profile: MutableState<PhoneProfile?>,
private val profilePhoto: MutableState<ByteArray?>,
private val nameEditor: MutableState<Boolean>,
private val boardFilter: MutableState<MemoBoardFilter>,
private val pendingBoardFilter: MutableState<MemoBoardFilter?>,
private val checkingCachedSession: MutableState<Boolean>,
private val sessionCheckFailed: MutableState<Boolean>,
private val securityAction: MutableState<MemoSecurityAction>,
private val aboutOpen: MutableState<Boolean>,
private val feedbackOpen: MutableState<Boolean>,
private val followOpen: MutableState<Boolean>,
private val accountDeletionOpen: MutableState<Boolean>,
private val signOutConfirm: MutableState<Boolean>,
private val deletionReceipt: MutableState<PhoneStoredDeletionReceipt?>,
private val legacyDeletionNotice: MutableState<String?>,
private val deletionReceiptKey: String,
private val scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult?>,
private val camera: ManagedActivityResultLauncher<String, Boolean>,
private val notifications: MutableState<Boolean>,
private val soundReminders: MutableState<Boolean>,
private val boardRevision: MutableLongState,
private val photo: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
private val photoRequest: PickVisualMediaRequest?,
private val uploadingPhoto: MutableState<Boolean>,
private val roomName: MutableState<String>,
private val phoneTimeZone: String,
private val disconnect: MutableState<MemoDisplay?>,
private val phoneMemoSize: MutableIntState,
private val avatar: ManagedActivityResultLauncher<String, Uri?>,
private val textSizeDialog: MutableState<Boolean>,
private val reminderSettings: MutableState<Boolean>
) : (BoxWithConstraintsScope, Composer, Int) -> Unit
