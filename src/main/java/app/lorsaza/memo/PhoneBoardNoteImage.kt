/*
 * Shows the image of a single board note and wires it to the account's shared screen state. The
 * class keeps the account id, client, coroutine scope, activity and many Compose state holders.
 * Invoking it with a note builds a remembered image fetcher from those holders through
 * phoneBoardImageFetcher, and a remembered image loader from the client. Both go to
 * PhoneBoardMemoImage along with the note and the owner id. The holders are passed as objects
 * rather than as values read here, so any change made through them lands in the same state the
 * rest of the screen holds.
 */
package app.lorsaza.memo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope

/**
 * Everything is fixed at construction, so one instance can be invoked for many notes and every
 * call works on the same holders. accountId is used only as the image's owner id and never reaches
 * the action builder.
 */
internal class PhoneBoardNoteImage(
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
    private val firstScreenOwner: MutableState<String?>,
    private val providers: MutableState<MemoProviders>,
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
) {
    // Must run inside composition because it calls remember. Each call site keeps its own
    // remembered fetcher and loader in its own slot, so two notes drawn by one instance do not
    // share those objects.
    @Composable
    operator fun invoke(note: MemoNote, modifier: Modifier) {
        // The fetcher is rebuilt only when one of these keys changes. Arguments that are not listed
        // here, such as notes, session or providers, are captured from the first composition that
        // used the current keys. If this slot is later reached with different objects for those,
        // the old fetcher is kept as long as the listed keys still compare equal.
        val fetchImage = remember(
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
            // This gets the holders themselves, not a snapshot of their values. Whatever it reads
            // or writes later therefore reflects the live state at that moment, not the state when
            // this remember block ran.
            phoneBoardImageFetcher(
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
        // Keyed only on client. Swapping the client builds a new loader, while a new note, account
        // or any other state reuses the loader already remembered in this slot.
        val imageLoader = remember(client) { phoneBoardImageLoader(client) }
        // The note decides what is drawn, and ownerId comes from the constructor's accountId, not
        // from the note. The modifier is passed through unchanged, so layout and size are set by
        // the caller.
        PhoneBoardMemoImage(
            note = note,
            ownerId = accountId,
            modifier = modifier,
            fetchImage = fetchImage,
            imageLoader = imageLoader,
        )
    }
}
