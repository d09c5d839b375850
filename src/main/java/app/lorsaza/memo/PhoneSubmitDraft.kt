/*
 * Submits a memo draft from a suspend call. It first settles on a submission: the one already
 * pending if there is one, otherwise one frozen from the current editor draft. It records that
 * submission on a copy of the editor session marked as submitted. It then hands that session,
 * along with every screen state holder it was given, to phoneAppSubmitDraft. The class holds only
 * references to mutable state passed in by its caller, so all screen updates happen through
 * phoneAppSubmitDraft writing into those holders.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.jallador.core.ApiException

import kotlinx.coroutines.CoroutineScope

/**
 * Almost every constructor argument is forwarded unchanged. Only pending, editing, privatePhoto,
 * draft, groupId, supportsNewMemoOptions and providers also shape the submission built in invoke,
 * and providers is both read here and forwarded.
 */
internal class PhoneSubmitDraft(
    private val pending: PendingMemoSubmission?,
    private val column: ColumnScope,
    private val editing: MemoEditorSession,
    private val privatePhoto: Boolean,
    private val draft: Editor,
    private val groupId: String?,
    private val supportsNewMemoOptions: Boolean,
    private val providers: MutableState<MemoProviders>,
    private val accountGeneration: MutableLongState,
    private val editorSession: MutableState<MemoEditorSession?>,
    private val session: MutableState<MemoSession?>,
    private val devicesLoaded: MutableState<Boolean>,
    private val devices: MutableState<List<MemoDisplay>>,
    private val uploadingPhoto: MutableState<Boolean>,
    private val client: MemoClient,
    private val scope: CoroutineScope,
    private val homeNotice: PhoneNoticeState,
    private val withdrawalStatus: PhoneNoticeState,
    private val accountNotice: PhoneNoticeState,
    private val activity: MainActivity,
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
    private val pairingRestore: MutableState<MemoDisplay?>,
    private val detailsId: MutableState<String?>,
    private val photoViewer: MutableState<Boolean>,
    private val profile: MutableState<PhoneProfile?>,
    private val profilePhoto: MutableState<ByteArray?>,
    private val nameEditor: MutableState<Boolean>,
    private val boardFilter: MutableState<MemoBoardFilter>,
    private val pendingBoardFilter: MutableState<MemoBoardFilter?>,
    private val page: MutableIntState,
    private val providerGeneration: MutableLongState,
    private val providerPending: MutableState<Boolean>,
    private val commercialInitial: MutableState<MemoCommercialResult?>,
    private val checkingCachedSession: MutableState<Boolean>,
    private val sessionCheckFailed: MutableState<Boolean>,
    private val providerConfigLoaded: MutableState<Boolean>,
    private val providerConfigFailed: MutableState<Boolean>,
    private val securityAction: MutableState<MemoSecurityAction?>,
    private val draftName: MutableState<String>,
    private val firstScreenOwner: MutableState<String?>,
    private val aboutOpen: MutableState<Boolean>,
    private val helpOpen: MutableState<Boolean>,
    private val feedbackOpen: MutableState<Boolean>,
    private val followOpen: MutableState<Boolean>,
    private val accountDeletionOpen: MutableState<Boolean>,
    private val signOutConfirm: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val boardRevision: MutableLongState,
) {
    // Must run in a coroutine. When pending is non-null it is reused as is, so draft, groupId and
    // privatePhoto are ignored and no upload-origin check happens. Otherwise a missing origin
    // throws before any state holder is written or phoneAppSubmitDraft is reached, and the caller
    // receives the ApiException.
    suspend operator fun invoke() {
        // A private photo needs an upload origin before the draft can be frozen.
        val submission = pending ?: freezeMemoSubmission(
            draft,
            groupId,
            supportsNewMemoOptions,
            if (privatePhoto) {
                // The origin is read from the providers value at call time, not captured earlier.
                // When it is null, the elvis operator throws an ApiException with code
                // photo_storage_unavailable, status 503 and the message picked by tr.
                providers.value.memoMediaUploadOrigin
                    ?: throw ApiException(
                        "photo_storage_unavailable",
                        tr("Your photo couldn’t be uploaded. Please try again.", "图片暂未上传，请重试。"),
                        503,
                    )
            } else {
                // A photo that is not private is frozen with a null origin, so only private photos
                // depend on the providers configuration.
                null
            },
        )
        // The submitted flag and the chosen submission travel together on this copy, and editing
        // itself is left as it was. The copy is the only session value passed on.
        val submittedSession = editing.copy(submitted = true, pending = submission)
        // The arguments are positional, and many share a type, such as the MutableState<Boolean>
        // flags. Swapping two of them would still compile but would wire the wrong state into
        // phoneAppSubmitDraft, so this order must follow its parameter list exactly. providers
        // sits just before boardRevision, and the submitted session comes last.
        phoneAppSubmitDraft(
            accountGeneration,
            editorSession,
            session,
            devicesLoaded,
            devices,
            uploadingPhoto,
            client,
            scope,
            homeNotice,
            withdrawalStatus,
            accountNotice,
            activity,
            deviceLoadFailed,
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
            providers,
            boardRevision,
            submittedSession,
        )
    }
}
