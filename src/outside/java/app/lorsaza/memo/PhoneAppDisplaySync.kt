/*
 * Sends a settings edit for one display (here its room name) to the server, folds the server's
 * reply into the local device list and closes the room editor. The call goes through
 * phoneAppAuthorized, which is handed every piece of screen state plus a lambda that performs the
 * actual update with whatever token it supplies. A "version_conflict" ApiException triggers a full
 * board reload through phoneAppRefresh, which shares the boardRequests mutex as its refresh lock,
 * then reopens the editor on the reloaded display and rethrows. Any other failure propagates
 * untouched, with no reload.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.jallador.core.ApiException

import kotlinx.coroutines.sync.Mutex

/**
 * The device argument supplies the id used both for the update and to locate the display again
 * after a conflict; roomName is read when the lambda runs, not when this function is called.
 */
internal suspend fun phoneAppDisplaySync(
    client: MemoClient,
    device: MemoDisplay,
    roomName: MutableState<String>,
    session: MutableState<MemoSession?>,
    activity: MainActivity,
    accountGeneration: MutableLongState,
    devices: MutableState<List<MemoDisplay>>,
    notes: MutableState<List<MemoNote>>,
    reminderNotes: MutableState<List<MemoNote>>,
    headGroups: MutableState<List<String>>,
    nextMemoCursor: MutableState<String?>,
    loadedOlderMemos: MutableState<Boolean>,
    firstMemoPageLoaded: MutableState<Boolean>,
    memoPageError: MutableState<String>,
    loadingMoreMemos: MutableState<Boolean>,
    claim: MutableState<MemoClaim?>,
    paired: MutableState<MemoDisplay?>,
    roomEditor: MutableState<MemoDisplay?>,
    invitingRoom: MutableState<MemoDisplay?>,
    pairDialog: MutableState<Boolean>,
    draftJournal: MutableState<MemoDraftJournal?>,
    draftLoadedFor: MutableState<String?>,
    editorOpen: MutableState<Boolean>,
    discardDraft: MutableState<Boolean>,
    detailsId: MutableState<String?>,
    photoViewer: MutableState<Boolean>,
    profile: MutableState<PhoneProfile?>,
    nameEditor: MutableState<Boolean>,
    filteredDisplay: MutableState<String?>,
    page: MutableIntState,
    loginStep: MutableIntState,
    email: MutableState<String>,
    otp: MutableState<String>,
    draftName: MutableState<String>,
    firstScreenOwner: MutableState<String>,
    boardRequests: Mutex,
    draftBinding: String?,
    notifications: MutableState<Boolean>,
    voiceReminders: MutableState<Boolean>,
    draftStore: MemoDraftStore,
    draftWrite: MutableLongState,
    boardRevision: MutableLongState,
    error: MutableState<String>,
) {
    try {
        // The returned display is the server's copy after the update; it is only merged locally if
        // the call returns without throwing.
        val display = phoneAppAuthorized(
            client = client,
            session = session,
            activity = activity,
            accountGeneration = accountGeneration,
            devices = devices,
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
            roomEditor = roomEditor,
            invitingRoom = invitingRoom,
            pairDialog = pairDialog,
            draftJournal = draftJournal,
            draftLoadedFor = draftLoadedFor,
            editorOpen = editorOpen,
            discardDraft = discardDraft,
            detailsId = detailsId,
            photoViewer = photoViewer,
            profile = profile,
            nameEditor = nameEditor,
            filteredDisplay = filteredDisplay,
            page = page,
            loginStep = loginStep,
            email = email,
            otp = otp,
            draftName = draftName,
            firstScreenOwner = firstScreenOwner,
            update = { token ->
                phoneAppDisplayUpdate(
                    client = client,
                    device = device,
                    roomName = roomName.value,
                    token = token,
                )
            },
        )
        // Replace the stored display unless the local copy already carries newer settings.
        devices.value = devices.value.map {
            // A missing settingsVersion counts as 0, so equal versions still take the server copy.
            // For example, local 4 and returned 5 replace the entry, while local 6 and returned 5
            // keep the local one. Entries with other ids are never touched, and if no entry
            // matches the id, the list keeps the same contents and the display is not added.
            if (it.id == display.id && (it.settingsVersion ?: 0) <= (display.settingsVersion ?: 0)) {
                display
            } else {
                it
            }
        }
        // Closing the editor happens only on success; on any exception this line is skipped.
        roomEditor.value = null
    } catch (failure: ApiException) {
        // Only this exact code leads to a reload. Other ApiException codes and non-ApiException
        // errors leave the editor and board as they were.
        if (failure.code != "version_conflict") throw failure
        // Reload the board, then reopen the editor on the fresh copy of the display.
        phoneAppRefresh(
            refreshMutex = boardRequests,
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
        // The lookup uses the original device id against the freshly loaded list. If the reload no
        // longer contains that display, firstOrNull yields null and the editor stays closed
        // instead of showing stale data.
        roomEditor.value = devices.value.firstOrNull { it.id == device.id }
        // The conflict is still reported to the caller after the editor has been reopened, so the
        // caller can show the error over the refreshed editor.
        throw failure
    }
}
