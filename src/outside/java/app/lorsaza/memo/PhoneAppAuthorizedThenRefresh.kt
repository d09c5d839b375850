/*
 * Runs the phone app's post-sign-in sequence, first the authorization step and then the refresh
 * step, both working on the same Compose state holders supplied by the caller. The calls are
 * sequential suspending calls, so refresh starts only after phoneAppAuthorized returns. If that
 * first call throws, refresh never runs.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

/**
 * Takes no decisions itself. previousDevice only builds the block handed to the authorization
 * step, and every state holder given to that step is also given to refresh. The mutex, draft store
 * and related fields go to refresh alone.
 */
internal suspend fun phoneAppAuthorizedThenRefresh(client: MemoClient, previousDevice: MemoDisplay?, token: MutableState<MemoSession?>, authorizationGeneration: MutableLongState, roomItems: MutableState<List<MemoDisplay>>, boardItems: MutableState<List<MemoNote>>, remindedItems: MutableState<List<MemoNote>>, submittedGroups: MutableState<List<String>>, nextMemoCursor: MutableState<String?>, olderMemosLoaded: MutableState<Boolean>, freshBoardLoaded: MutableState<Boolean>, boardLoadBlocked: MutableState<String?>, boardLoadingOlder: MutableState<Boolean>, awaitingPairing: MutableState<MemoClaim?>, pairedDevice: MutableState<MemoDisplay?>, renamingRoom: MutableState<MemoDisplay?>, invitingDevice: MutableState<MemoDisplay?>, pairDialog: MutableState<Boolean>, startupJournal: MutableState<MemoDraftJournal>, startupJournalLoaded: MutableState<String>, editorVisible: MutableState<Boolean>, discardDraft: MutableState<Boolean>, selectedId: MutableState<String?>, photoViewer: MutableState<Boolean>, profileName: MutableState<PhoneProfile?>, showNameUpdate: MutableState<Boolean>, requestedMemoFilter: MutableState<String?>, screen: MutableIntState, loginStep: MutableIntState, pendingEmail: MutableState<String>, pendingOtp: MutableState<String>, draftName: MutableState<String>, firstScreenOwner: MutableState<String?>, boardRequests: Mutex, draftBinding: String, notificationsEnabled: MutableState<Boolean>, voiceReminders: MutableState<Boolean>, draftStore: MemoDraftStore, startupJournalSavedAt: MutableLongState, deviceListRevision: MutableLongState, refreshError: MutableState<String?>, activity: MainActivity) {
    // phoneAppAuthorizedBlock is evaluated before phoneAppAuthorized is entered, because Kotlin
    // evaluates arguments first. The argument order differs from this function's signature, so
    // keep positions aligned when editing.
    phoneAppAuthorized(client, token, activity, authorizationGeneration, roomItems, boardItems, remindedItems, submittedGroups, nextMemoCursor, olderMemosLoaded, freshBoardLoaded, boardLoadBlocked, boardLoadingOlder, awaitingPairing, pairedDevice, renamingRoom, invitingDevice, pairDialog, startupJournal, startupJournalLoaded, editorVisible, discardDraft, selectedId, photoViewer, profileName, showNameUpdate, requestedMemoFilter, screen, loginStep, pendingEmail, pendingOtp, draftName, firstScreenOwner, phoneAppAuthorizedBlock(client, previousDevice))
    // The arguments follow phoneAppRefresh's own parameter order, which starts with boardRequests,
    // so match each by position and not by its place in the call above.
    phoneAppRefresh(boardRequests, token, authorizationGeneration, client, activity, draftBinding, roomItems, boardItems, selectedId, remindedItems, notificationsEnabled, voiceReminders, startupJournal, startupJournalLoaded, editorVisible, draftStore, startupJournalSavedAt, requestedMemoFilter, deviceListRevision, freshBoardLoaded, boardLoadBlocked, submittedGroups, olderMemosLoaded, nextMemoCursor, awaitingPairing, pairedDevice, refreshError, boardLoadingOlder, renamingRoom, invitingDevice, pairDialog, discardDraft, photoViewer, profileName, showNameUpdate, screen, loginStep, pendingEmail, pendingOtp, draftName, firstScreenOwner)
}
