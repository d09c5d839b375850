/*
 * Renders a text button that, on press, passes a coroutine scope, the busy and error holders, and
 * the result of submit over many shared state holders to phoneAppAct. The class only stores these
 * holders. It reads busy and draftName to decide whether the button is enabled, and forwards every
 * other holder unchanged, so submit works on the same state the rest of the screen observes.
 */
package app.lorsaza.memo

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Passing MutableState objects rather than their values lets submit read the values current at
 * press time, and its writes reach every composable that reads the same holders.
 */
private class PhoneAppSubmitButton(
    private val scope: CoroutineScope, private val client: MemoClient, private val activity: MainActivity,
    private val loginStep: MutableIntState, private val email: MutableState<String>,
    private val firstScreenOwner: MutableState<String?>, private val boardRequests: Mutex,
    private val draftBinding: String, private val draftStore: MemoDraftStore, private val busy: MutableState<Boolean>,
    private val draftName: MutableState<String>, private val profile: MutableState<PhoneProfile>,
    private val session: MutableState<MemoSession?>, private val accountGeneration: MutableLongState,
    private val devices: MutableState<List<MemoDisplay>>, private val notes: MutableState<List<MemoNote>>,
    private val reminderNotes: MutableState<List<MemoNote>?>, private val headGroups: MutableState<List<String>?>,
    private val nextMemoCursor: MutableState<String?>, private val loadedOlderMemos: MutableState<Boolean>,
    private val firstMemoPageLoaded: MutableState<Boolean>, private val memoPageError: MutableState<String?>,
    private val loadingMoreMemos: MutableState<Boolean>, private val claim: MutableState<MemoClaim?>,
    private val paired: MutableState<MemoDisplay?>, private val roomEditor: MutableState<MemoDisplay?>,
    private val invitingRoom: MutableState<MemoDisplay?>, private val pairDialog: MutableState<Boolean>,
    private val draftJournal: MutableState<MemoDraftJournal?>, private val draftLoadedFor: MutableState<String?>,
    private val editorOpen: MutableState<Boolean?>, private val discardDraft: MutableState<Boolean?>,
    private val detailsId: MutableState<String?>, private val photoViewer: MutableState<Boolean>,
    private val nameEditor: MutableState<Boolean>, private val filteredDisplay: MutableState<String?>,
    private val page: MutableIntState, private val otp: MutableState<String>, private val notifications: MutableState<Boolean>,
    private val voiceReminders: MutableState<Boolean>, private val draftWrite: MutableLongState,
    private val boardRevision: MutableLongState, private val error: MutableState<String?>
) {
    // busy.value and draftName.value are read during composition, so Compose recomposes this
    // button whenever either changes. For example, with busy false and a draftName of only spaces,
    // the button is still disabled, because isNotBlank rejects whitespace.
    @Composable
    fun Content() {
        // submit runs inside onClick, so its arguments are gathered on each press. Its positional
        // order differs from the constructor's, so any change here must be checked against
        // submit's own signature.
        TextButton(
            onClick = {
                phoneAppAct(
                    scope,
                    busy,
                    error,
                    submit(
                        profile, client, session, activity, accountGeneration, devices, notes,
                        reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded,
                        memoPageError, loadingMoreMemos, claim, paired, roomEditor, invitingRoom, pairDialog,
                        draftJournal, draftLoadedFor, editorOpen, discardDraft, detailsId, photoViewer,
                        nameEditor, filteredDisplay, page, loginStep, email, otp, draftName, firstScreenOwner,
                        boardRequests, draftBinding, notifications, voiceReminders, draftStore, draftWrite,
                        boardRevision, error
                    )
                )
            },
            enabled = !busy.value && draftName.value.isNotBlank()
        ) {}
    }
}
