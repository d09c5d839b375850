/*
 * Runs a board refresh for a signed-in session every five seconds, passing all of the screen state
 * to refresh on each round. The loop starts only if a session exists on entry. After that it runs
 * until the coroutine is cancelled, because nothing inside the loop breaks out of it. Ordinary
 * exceptions from a round are swallowed so that one failure doesn't end polling, while
 * cancellation still propagates. The mutex and the account generation are only forwarded; this
 * loop takes no lock itself.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/**
 * Every parameter is handed to refresh by name and unchanged, so a new refresh parameter must also
 * be added to this signature and passed in the call below.
 */
internal suspend fun pollLoop(
    session: MutableState<MemoSession?>,
    boardRequests: Mutex,
    accountGeneration: MutableLongState,
    client: MemoClient,
    activity: MainActivity,
    draftBinding: String?,
    devices: MutableState<List<MemoDisplay>>,
    notes: MutableState<List<MemoNote>>,
    detailsId: MutableState<String?>,
    reminderNotes: MutableState<List<MemoNote>>,
    notifications: MutableState<Boolean>,
    voiceReminders: MutableState<Boolean>,
    draftJournal: MutableState<MemoDraftJournal?>,
    draftLoadedFor: MutableState<String?>,
    editorOpen: MutableState<Boolean>,
    draftStore: MemoDraftStore,
    draftWrite: MutableLongState,
    filteredDisplay: MutableState<String?>,
    boardRevision: MutableLongState,
    firstMemoPageLoaded: MutableState<Boolean>,
    memoPageError: MutableState<String?>,
    headGroups: MutableState<List<String>>,
    loadedOlderMemos: MutableState<Boolean>,
    nextMemoCursor: MutableState<String?>,
    claim: MutableState<MemoClaim?>,
    paired: MutableState<MemoDisplay?>,
    error: MutableState<String?>,
    loadingMoreMemos: MutableState<Boolean>,
    roomEditor: MutableState<MemoDisplay?>,
    invitingRoom: MutableState<MemoDisplay?>,
    pairDialog: MutableState<Boolean>,
    discardDraft: MutableState<Boolean>,
    photoViewer: MutableState<Boolean>,
    profile: MutableState<PhoneProfile>,
    nameEditor: MutableState<Boolean>,
    page: MutableIntState,
    loginStep: MutableIntState,
    email: MutableState<String>,
    otp: MutableState<String>,
    draftName: MutableState<String>,
    firstScreenOwner: MutableState<String?>,
) {
    // The session is checked only once, here. If it becomes null later, the loop itself doesn't
    // re-check it and keeps calling refresh.
    if (session.value == null) return
    while (true) {
        try {
            // Runs on the caller's coroutine context. A slow refresh delays the next round rather
            // than overlapping with it.
            refresh(
                boardRequests = boardRequests,
                session = session,
                accountGeneration = accountGeneration,
                client = client,
                activity = activity,
                draftBinding = draftBinding,
                devices = devices,
                notes = notes,
                detailsId = detailsId,
                reminderNotes = reminderNotes,
                notifications = notifications,
                voiceReminders = voiceReminders,
                draftJournal = draftJournal,
                draftLoadedFor = draftLoadedFor,
                editorOpen = editorOpen,
                draftStore = draftStore,
                draftWrite = draftWrite,
                filteredDisplay = filteredDisplay,
                boardRevision = boardRevision,
                firstMemoPageLoaded = firstMemoPageLoaded,
                memoPageError = memoPageError,
                headGroups = headGroups,
                loadedOlderMemos = loadedOlderMemos,
                nextMemoCursor = nextMemoCursor,
                claim = claim,
                paired = paired,
                error = error,
                loadingMoreMemos = loadingMoreMemos,
                roomEditor = roomEditor,
                invitingRoom = invitingRoom,
                pairDialog = pairDialog,
                discardDraft = discardDraft,
                photoViewer = photoViewer,
                profile = profile,
                nameEditor = nameEditor,
                page = page,
                loginStep = loginStep,
                email = email,
                otp = otp,
                draftName = draftName,
                firstScreenOwner = firstScreenOwner,
            )
        } catch (exception: CancellationException) {
            // This catch must come before the generic one, which would otherwise swallow
            // cancellation and keep the loop alive after its scope is cancelled.
            throw exception
        } catch (_: Exception) {
            // Keep polling after a failed refresh.
        }
        // Reached after both success and failure, so each round starts 5,000 ms after the previous
        // refresh ends. For example, a 1,200 ms refresh gives 6,200 ms between round starts. The
        // delay is also where cancellation normally ends the loop.
        delay(5_000)
    }
}
