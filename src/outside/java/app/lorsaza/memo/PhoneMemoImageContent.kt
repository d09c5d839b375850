/*
 * Shows one memo's image in a phone sheet at full width and a fixed height, and wires it to save
 * and load actions. The class receives the screen's shared Compose state holders and plain values
 * through its constructor. It is called like a composable function from a column. That call builds
 * an editor from the memo's fields, builds or reuses the two actions, and passes everything to
 * PhoneMemoImage. The save action gets most of the shared state; the load action gets only the
 * client.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Every MutableState and MutableIntState here is a holder created and owned by the caller, so
 * writes through these references reach the same state the rest of the screen observes. This class
 * only forwards the holders and never creates or resets them.
 */
internal class PhoneMemoImageContent(
    private val detail: MemoNote,
    private val accountId: String,
    private val client: MemoClient,
    private val scope: CoroutineScope,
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
    private val firstScreenOwner: MutableState<String>,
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
    private val archiveAttempt: MutableState<MemoArchiveAttempt>,
    private val withdrawTargetId: MutableState<String?>,
    private val withdrawalRevisions: MutableState<Map<String, Int>>,
    private val chooseMemoTargets: MutableState<Boolean>,
    private val pairingRestore: MutableState<MemoDisplay?>,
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
    private val error: MutableState<String?>,
) {
    // As an operator, an instance is called directly, as content(column), from a composable
    // running inside a ColumnScope.
    @Composable
    operator fun invoke(sheetColumn: ColumnScope) {
        // The Editor is rebuilt on every recomposition, but its inputs come from the immutable
        // detail reference, so one instance always produces the same id, displayId, schedule and
        // imageHash.
        val detailEditor = Editor(
            detail.id,
            displayId = detail.displayId,
            schedule = detail.schedule,
            imageHash = detail.imageHash,
        )
        // The save action is only rebuilt when one of these inputs changes.
        val saveAction = remember(
            client, scope, activity, guideStep, timeZoneRoomId, homeNotice, withdrawalStatus,
            pairDialog, page, providerPending, accountNotice, draftName, firstScreenOwner,
        ) {
            // The action gets the state holders themselves rather than their current values. Keys
            // missing from the remember list, such as session or notes, do not need to trigger a
            // rebuild: the same holder objects remain valid for the lifetime of this instance.
            PhotoSaveAction(
                client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration,
                devices, devicesLoaded, deviceLoadFailed,
                notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos,
                claim, paired,
                guideStep,
                roomEditor, timeZoneRoomId,
                invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer,
                profile, profilePhoto, nameEditor,
                boardFilter, pendingBoardFilter, page, providerGeneration, providerPending,
                commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm,
                error,
            )
        }
        // The load action depends only on the client, so it survives recompositions and is
        // replaced only when a different client instance is passed in.
        val loadAction = remember(client) { PhotoLoadAction(client) }
        // The image slot is fixed at 160dp high and stretches to the parent's width, so the layout
        // of the sheet stays the same whether or not an image has loaded.
        PhoneMemoImage(
            detailEditor,
            accountId,
            Modifier.fillMaxWidth().height(160.dp),
            saveAction,
            loadAction,
        )
    }
}
