/*
 * Draws a pill-shaped button that takes nearly all of the phone screen's shared state and passes
 * it to phoneAppAct when clicked. That state goes in a single PhoneAppAction, alongside the busy
 * and error states. The class holds only references to MutableState holders, a Mutex, preferences
 * and the activity, so anything the action reads or writes is the same state the rest of the
 * screen observes. Nothing is computed on construction. The enabled check runs on each
 * recomposition from busy, roomName and the device's current name.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class PhoneRoomSaveButton(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val roomName: MutableState<String>,
    private val device: MemoDisplay,
    private val client: MemoClient,
    private val session: MutableState<MemoSession?>,
    private val homeNotice: PhoneNoticeState,
    private val withdrawalStatus: PhoneNoticeState,
    private val accountNotice: PhoneNoticeState,
    private val activity: MainActivity,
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
    private val guideStep: MutableIntState,
    private val roomEditor: MutableState<MemoDisplay?>,
    private val timeZoneRoomId: MutableState<String?>,
    private val invitingRoom: MutableState<MemoDisplay?>,
    private val remove: MutableState<MemoNote?>,
    private val archive: MutableState<MemoNote?>,
    private val archiveAttempt: MutableState<MemoArchiveAttempt?>,
    private val withdrawTargetId: MutableState<String?>,
    private val withdrawalRevisions: MutableState<Map<String, Int>>,
    private val chooseMemoTargets: MutableState<Boolean>,
    private val pairDialog: MutableState<Boolean>,
    private val pairInput: MutableState<String>,
    private val pairingRestore: MutableState<MemoDisplay?>,
    private val editorSession: MutableState<MemoEditorSession?>,
    private val detailsId: MutableState<String?>,
    private val photoViewer: MutableState<Boolean>,
    private val profile: MutableState<PhoneProfile?>,
    private val profilePhoto: MutableState<ByteArray?>,
    private val nameEditor: MutableState<Boolean>,
    private val draftName: MutableState<String>,
    private val boardFilter: MutableState<MemoBoardFilter>,
    private val firstScreenOwner: MutableState<String?>,
    private val pendingBoardFilter: MutableState<MemoBoardFilter?>,
    private val page: MutableIntState,
    private val providerGeneration: MutableLongState,
    private val commercialInitial: MutableState<MemoCommercialResult?>,
    private val checkingCachedSession: MutableState<Boolean>,
    private val sessionCheckFailed: MutableState<Boolean>,
    private val providerConfigLoaded: MutableState<Boolean>,
    private val providerConfigFailed: MutableState<Boolean>,
    private val providerPending: MutableState<Boolean>,
    private val boardRequests: Mutex,
    private val securityAction: MutableState<MemoSecurityAction?>,
    private val withdrawalKey: String,
    private val aboutOpen: MutableState<Boolean>,
    private val helpOpen: MutableState<Boolean>,
    private val feedbackOpen: MutableState<Boolean>,
    private val followOpen: MutableState<Boolean>,
    private val accountDeletionOpen: MutableState<Boolean>,
    private val signOutConfirm: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val error: MutableState<String?>,
    private val notifications: MutableState<Boolean>,
    private val soundReminders: MutableState<Boolean>,
    private val boardRevision: MutableLongState,
    private val providers: MutableState<MemoProviders>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
      // Reading busy.value and roomName.value during composition subscribes this button to both,
      // so it re-enables or disables as they change. For example, with busy false and memoRoomName
      // returning null for the typed text, disabled is true. If memoRoomName instead returns
      // exactly device.name, disabled is also true. Only a result that is non-null and different
      // from the current name, with nothing in progress, enables the button.
      val disabled = busy.value ||
        memoRoomName(roomName.value) == null ||
        memoRoomName(roomName.value) == device.name
      // PhoneAppAction is built from positional arguments, so each argument's place must match its
      // constructor. This order differs from this class's own field order (draftName, error, prefs
      // and pairInput come late). Reordering either list can therefore silently swap same-typed
      // states, such as two MutableState<Boolean> values. A new PhoneAppAction is created on every
      // click and receives the state holders themselves, not their current values. The height
      // modifier keeps the button at least 48 dp tall whatever its padding.
      Button(
        onClick = {
          phoneAppAct(
            scope, busy, error,
            PhoneAppAction(
              client,
              device,
              roomName,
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
              notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos,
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
              boardRequests,
              withdrawalKey,
              prefs,
              pairInput,
              notifications,
              soundReminders,
              boardRevision,
              providers,
            ),
          )
        },
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !disabled,
        shape = CircleShape,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
      ) { Text(tr("Save", "保存")) }
    }
  }
