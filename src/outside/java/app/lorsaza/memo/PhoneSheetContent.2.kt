/*
 * Builds the body of the photo-viewer sheet: the draft's memo image, then a Done button, a Replace
 * photo action and a Remove photo button, stacked in the caller's column. PhoneSheetContent keeps
 * no state of its own. Every constructor argument is a state holder or handle created by the
 * caller, and most of them are only forwarded, bundled into the SheetAction given to
 * PhoneMemoImage. All three buttons write false to photoViewer before doing anything else, so the
 * viewer is already closing when the photo picker or the editor opens.
 */
package app.lorsaza.memo

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the caller's state holders so that Content can reach them without a long parameter list.
 * The holders themselves are stored, not snapshots of their values, so writes made here or in
 * SheetAction land in the caller's state. busy is read only to enable or disable the two photo
 * actions and is never forwarded.
 */
internal class PhoneSheetContent(
    private val draft: Editor,
    private val client: MemoClient,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val guideStep: MutableIntState,
    private val timeZoneRoomId: MutableState<String>,
    private val homeNotice: PhoneNoticeState,
    private val withdrawalStatus: PhoneNoticeState,
    private val pairDialog: MutableState<Boolean>,
    private val page: MutableIntState,
    private val providerPending: MutableState<Boolean>,
    private val accountNotice: PhoneNoticeState,
    private val draftName: MutableState<String>,
    private val firstScreenOwner: MutableState<String?>,
    private val photo: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val photoRequest: PickVisualMediaRequest,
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
    private val busy: MutableState<Boolean>,
) {
    // Declared on ColumnScope, so it can only be called inside a Column, and its children stack in
    // the order they are emitted.
    @Composable
    fun ColumnScope.Content() {
        // The image fills the width at a 1.25 width-to-height ratio, with height capped at 340dp.
        // A 320dp-wide column gives a 256dp-tall image, and any column wider than 425dp (340 ×
        // 1.25) reaches the cap. clip comes before background, so the tint is drawn inside the
        // 12dp rounded shape.
        val imageModifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 340.dp)
            .aspectRatio(1.25f)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFE8F3F8))
        // Reading session.value during composition makes this block recompose when the session
        // changes. accountId is null when there is no session or it has no user.
        val viewerSession = session.value
        // actions is remembered with only the listed keys, so SheetAction is rebuilt only when one
        // of those changes. The other arguments are holders with stable identity, so the existing
        // SheetAction still sees their later values. loadImage is a bound reference to client, so
        // it stays the same object until client changes.
        PhoneMemoImage(
            draft = draft,
            accountId = viewerSession?.user?.id,
            modifier = imageModifier,
            actions = remember(
                client,
                scope,
                activity,
                guideStep,
                timeZoneRoomId,
                homeNotice,
                withdrawalStatus,
                pairDialog,
                page,
                providerPending,
                accountNotice,
                draftName,
                firstScreenOwner,
            ) {
                // Several holders are passed under different parameter names: providerPending
                // becomes notesLoading, editorSession becomes editor, boardFilter becomes filter
                // and homeNotice becomes notice. A new wiring change has to follow that mapping,
                // not the local names.
                SheetAction(
                    client = client,
                    session = session,
                    scope = scope,
                    notice = homeNotice,
                    withdrawalNotice = withdrawalStatus,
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
                    claim = claim,
                    paired = paired,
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
                    pairDialog = pairDialog,
                    pairingRestore = pairingRestore,
                    editor = editorSession,
                    detailsId = detailsId,
                    photoViewer = photoViewer,
                    profile = profile,
                    profilePhoto = profilePhoto,
                    nameEditor = nameEditor,
                    filter = boardFilter,
                    pendingFilter = pendingBoardFilter,
                    page = page,
                    providerGeneration = providerGeneration,
                    notesLoading = providerPending,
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
                    error = error,
                )
            },
            loadImage = remember(client) { client::loadMemoImage },
        )
        // Done only closes the viewer. The click lambda is remembered without keys because it
        // captures only the stable photoViewer holder.
        MemoAction(
            label = tr("Done", "完成"),
            onClick = remember { { photoViewer.value = false } },
        )
        // enabled reads busy.value during composition, so the action turns off and on again as
        // busy changes.
        PhoneDetailAction(
            label = tr("Replace photo", "更换图片"),
            icon = R.drawable.memo_proto_photos,
            enabled = !busy.value,
            onClick = remember(photo, photoRequest) {
                {
                    // The viewer is closed before the picker is launched, so when the picker
                    // returns the sheet is not showing. Its result goes to whatever callback the
                    // caller registered on photo.
                    photoViewer.value = false
                    // Launches the system visual-media picker with the caller's request. The
                    // selected Uri, or null if the user cancels, is delivered to the launcher's
                    // own result callback, not to this lambda.
                    photo.launch(photoRequest)
                }
            },
        )
        // The click lambda is keyed on draft, so it is rebuilt whenever the draft changes and the
        // copy below always starts from the current draft, not from an older one.
        PhoneDangerButton(
            onClick = remember(draft) {
                {
                    // Closes the viewer first so that the editor opened by editDraft is not
                    // covered by it. The original draft is left unchanged. Only the copy with its
                    // photo fields set to null is passed on, so the removal takes effect only
                    // through whatever the editor later does with that copy.
                    photoViewer.value = false
                    // Re-opens the editor with the draft's photo fields cleared
                    editDraft(
                        target = editorSession,
                        session = session,
                        devicesLoaded = devicesLoaded,
                        devices = devices,
                        error = error,
                        item = draft.copy(photo = null, photoKey = null, photoUrl = null),
                    )
                }
            },
            enabled = !busy.value,
        ) {
            Text(tr("Remove photo", "移除图片"))
        }
    }
}
