/*
 * Save button for the room-name editor: it is enabled only when busy is false and the typed name
 * is non-blank and differs from the device's current name. On click it builds a save action with
 * roomNameAction from the device, the edited name and a large set of shared screen state. It then
 * runs that action through scope.act together with busy and error. Nearly all constructor state is
 * passed straight through; the button's own logic reads only busy, roomName and device.name.
 */
package app.lorsaza.memo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import org.jetbrains.compose.resources.stringResource

/**
 * Every field other than scope and busy is forwarded to roomNameAction, so adding state there
 * means adding it here and at the call below.
 */
private class PhoneAppRoomButton(
    private val scope: CoroutineScope, private val client: MemoClient, private val activity: MainActivity,
    private val loginStep: MutableIntState, private val email: MutableState<String>,
    private val firstScreenOwner: MutableState<String>,
    private val device: MemoDisplay,
    private val boardRequests: Mutex,
    private val draftBinding: String?,
    private val draftStore: MemoDraftStore,
    private val roomName: MutableState<String>,
    private val session: MutableState<MemoSession?>,
    private val accountGeneration: MutableLongState,
    private val devices: MutableState<List<MemoDisplay>>,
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
    private val pairDialog: MutableState<Boolean>,
    private val draftJournal: MutableState<MemoDraftJournal>,
    private val draftLoadedFor: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>,
    private val discardDraft: MutableState<Boolean>,
    private val detailsId: MutableState<String?>,
    private val photoViewer: MutableState<Boolean>,
    private val profile: MutableState<PhoneProfile?>,
    private val nameEditor: MutableState<Boolean>,
    private val filteredDisplay: MutableState<String?>,
    private val page: MutableIntState,
    private val otp: MutableState<String>,
    private val draftName: MutableState<String>,
    private val notifications: MutableState<Boolean>,
    private val voiceReminders: MutableState<Boolean>,
    private val draftWrite: MutableLongState,
    private val boardRevision: MutableLongState,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = TextButton(
        enabled = !busy.value && roomName.value.isNotBlank() && roomName.value != device.name,
        onClick = {
            val save =
                roomNameAction(
                    client,
                    device,
                    roomName,
                    session,
                    activity,
                    accountGeneration,
                    devices,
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
                    roomEditor,
                    invitingRoom,
                    pairDialog,
                    draftJournal,
                    draftLoadedFor,
                    editorOpen,
                    discardDraft,
                    detailsId,
                    photoViewer,
                    profile,
                    nameEditor,
                    filteredDisplay,
                    page,
                    loginStep,
                    email,
                    otp,
                    draftName,
                    firstScreenOwner,
                    boardRequests,
                    draftBinding,
                    notifications,
                    voiceReminders,
                    draftStore,
                    draftWrite,
                    boardRevision,
                    error,
                )
            scope.act(busy, error, save)
        },
    ) {
        Text(stringResource(Res.string.memo_save))
    }
}
