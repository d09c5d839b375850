/*
 * Fetches the image attached to one memo note and stores it in a per-account photo cache, treating
 * any failure as harmless. The class captures the note, the requested pixel size, the account id,
 * the client and a long list of app state holders. `load` passes all of them unchanged to
 * `loadBoardPhoto`, then hands the returned bytes to `cachePhoto` on a background dispatcher.
 * Cancellation propagates to the caller, and every other exception is dropped.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds everything one photo load needs. The constructor only stores its arguments; this class
 * reads none of the state holders itself and passes them on in the same order they are declared
 * here.
 */
private class LoadBoardPhotoAction(
    private val note: MemoNote,
    private val pixels: Int,
    private val accountId: String?,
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
    private val profile: MutableState<PhoneProfile>,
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
    // Suspends until the fetch, and any caching, has finished. It returns normally in every case
    // except cancellation, so a caller cannot tell a cached photo from a skipped or failed one.
    suspend fun load() {
        // Both the fetch and the caching sit inside one try block, so an exception from either one
        // ends the load the same way.
        try {
            // A note without an image hash returns here before any request is made, and nothing is
            // cached.
            val hash = note.imageHash ?: return
            // Besides the state holders, the call receives the note id, the hash, the pixel size
            // and a fixed `true` flag. If this call throws, control jumps to the catch clauses
            // below and caching is skipped.
            val bytes = loadBoardPhoto(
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
                note.id,
                hash,
                pixels,
                true,
            )
            // The account id is checked only after the fetch. When it is null, the bytes are still
            // downloaded but then discarded, because the cache is keyed by account.
            val id = accountId ?: return
            // `cachePhoto` runs on `Dispatchers.Default`, which keeps that work off the caller's
            // dispatcher. Because `withContext` suspends until the block completes, `load` does
            // not return before caching is done.
            withContext(Dispatchers.Default) { cachePhoto(id, bytes, pixels) }
        } catch (error: CancellationException) {
            // This clause must stay ahead of the general `Exception` catch.
            // `CancellationException` is itself an `Exception`, so without this clause cancelling
            // the scope would be swallowed silently and the coroutine would not stop. Throwables
            // that are not Exceptions, such as Errors, are never caught here.
            throw error
        } catch (_: Exception) {
            // The photo is optional; a failed load is ignored.
        }
    }
}
