/*
 * Holds one account's id, client, coroutine scope, activity and a large set of Compose state
 * holders, so that callers can refresh the notes page by passing only a note list and an index.
 * The constructor captures every holder once. Each call to invoke then forwards the two arguments,
 * followed by all captured values in a fixed order, to loadNextNotesPage. Because the holders are
 * MutableState, MutableIntState and MutableLongState references rather than copied values,
 * anything loadNextNotesPage writes into them is visible to whatever else reads the same holders.
 * No state of its own is kept between calls.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Every holder is shared with the code that constructed this loader, and no holder is reset or
 * copied here. Two loaders built from the same holders therefore read and write the same state,
 * and the loader sees changes made elsewhere. Only accountId, client, scope, activity and the
 * three PhoneNoticeState values are not state wrappers.
 */
internal class PhoneAppNotesLoader(
    private val accountId: String,
    private val client: MemoClient,
    private val providers: MutableState<MemoProviders>,
    private val session: MutableState<MemoSession?>,
    private val scope: CoroutineScope,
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
    private val pairingRestore: MutableState<MemoDisplay?>,
    private val editorSession: MutableState<MemoEditorSession?>,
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
) {
    // As an operator, invoke lets an instance be called like a function, for example loader(list,
    // 3). Neither list nor index is checked here, so an empty list or an out-of-range index
    // reaches loadNextNotesPage unchanged. coroutineScope makes the call wait for all children of
    // that scope, and a failure in any of them cancels the others and is rethrown to the caller.
    suspend operator fun invoke(
        list: List<MemoNote>,
        index: Int,
    ): Unit = coroutineScope {
        // The arguments are positional and must stay in the same order as loadNextNotesPage's
        // parameters. Many of them share a type, such as the MutableState<Boolean> flags or the
        // MutableState<String?> ids. Swapping two of those would still compile, yet it would write
        // to the wrong state. When a holder is added or removed, change the constructor, this
        // argument list and loadNextNotesPage together.
        loadNextNotesPage(
            list,
            index,
            accountId,
            client,
            providers,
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
        )
    }
}
