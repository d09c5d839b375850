/*
 * Gathers the memo screen's client, coroutine scope, activity, draft editor and many Compose state
 * holders into one object, so a single call can render the photo pane. Pane reads the current
 * session, passes the draft and the signed-in user id to PhoneMemoImage, and bundles every holder
 * into a PhotoPaneAction. The action therefore writes into the same state objects that its creator
 * owns. A ClientPhotoLoader built over the same client serves the image, and no state is copied.
 */
package app.lorsaza.memo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references, because every MutableState, MutableIntState and MutableLongState comes
 * from the caller. Any write made through the pane is seen by every other reader of the same
 * holder. Being a private top-level class, it is visible only within this file and adds no logic
 * beyond Pane.
 */
private class PhotoPane(
    val draft: Editor,
    val client: MemoClient,
    val scope: CoroutineScope,
    val activity: MainActivity,
    val guideStep: MutableIntState,
    val timeZoneRoomId: MutableState<String?>,
    val homeNotice: PhoneNoticeState,
    val withdrawalStatus: PhoneNoticeState,
    val pairDialog: MutableState<Boolean>,
    val page: MutableIntState,
    val providerPending: MutableState<Boolean>,
    val accountNotice: PhoneNoticeState,
    val draftName: MutableState<String?>,
    val firstScreenOwner: MutableState<String?>,
    val session: MutableState<MemoSession?>,
    val accountGeneration: MutableLongState,
    val devices: MutableState<List<MemoDisplay>>,
    val devicesLoaded: MutableState<Boolean>,
    val deviceLoadFailed: MutableState<Boolean>,
    val notes: MutableState<List<MemoNote>>,
    val reminderNotes: MutableState<List<MemoNote>>,
    val headGroups: MutableState<List<String>>,
    val nextMemoCursor: MutableState<String?>,
    val loadedOlderMemos: MutableState<Boolean>,
    val firstMemoPageLoaded: MutableState<Boolean>,
    val memoPageError: MutableState<String?>,
    val loadingMoreMemos: MutableState<Boolean>,
    val claim: MutableState<MemoClaim?>,
    val paired: MutableState<MemoDisplay?>,
    val roomEditor: MutableState<MemoDisplay?>,
    val invitingRoom: MutableState<MemoDisplay?>,
    val remove: MutableState<MemoNote?>,
    val archive: MutableState<MemoNote?>,
    val archiveAttempt: MutableState<MemoArchiveAttempt?>,
    val withdrawTargetId: MutableState<String?>,
    val withdrawalRevisions: MutableState<Map<String, Int>>,
    val chooseMemoTargets: MutableState<Boolean>,
    val pairingRestore: MutableState<MemoDisplay?>,
    val editorSession: MutableState<MemoEditorSession?>,
    val detailsId: MutableState<String?>,
    val photoViewer: MutableState<Boolean>,
    val profile: MutableState<PhoneProfile?>,
    val profilePhoto: MutableState<ByteArray?>,
    val nameEditor: MutableState<Boolean>,
    val boardFilter: MutableState<MemoBoardFilter>,
    val pendingBoardFilter: MutableState<MemoBoardFilter>,
    val providerGeneration: MutableLongState,
    val commercialInitial: MutableState<MemoCommercialResult?>,
    val checkingCachedSession: MutableState<Boolean>,
    val sessionCheckFailed: MutableState<Boolean>,
    val providerConfigLoaded: MutableState<Boolean>,
    val providerConfigFailed: MutableState<Boolean>,
    val securityAction: MutableState<MemoSecurityAction?>,
    val aboutOpen: MutableState<Boolean>,
    val helpOpen: MutableState<Boolean>,
    val feedbackOpen: MutableState<Boolean>,
    val followOpen: MutableState<Boolean>,
    val accountDeletionOpen: MutableState<Boolean>,
    val signOutConfirm: MutableState<Boolean>,
    val error: MutableState<String?>,
) {
// Reading session.value here subscribes this composable to the session, so a change of session
// recomposes the pane. The safe calls give a null user id when there is no session or the chain
// hits null. PhotoPaneAction takes the holders positionally, so adding or reordering one of its
// parameters needs the same change in this call. The action and the loader are built anew on each
// composition, both over the same client.
@Composable fun Pane(pane: Modifier) = PhoneMemoImage(draft, session.value?.user?.id, pane, PhotoPaneAction(client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error), ClientPhotoLoader(client))
}
