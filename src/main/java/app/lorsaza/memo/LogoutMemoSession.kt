/*
 * Signs the user out of a memo session in three ordered steps: it clears the stored credential
 * entry, passes every piece of phone screen state to saveSession with a null final argument, and
 * then asks the server to log out. The local steps run before the network call, so a failed or
 * slow request cannot keep them from happening. The refresh token is read from a local copy of the
 * session taken at entry, which keeps it available for the request whatever saveSession does to
 * sessionState.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.coroutines.CoroutineScope

/**
 * Does nothing unless a session is present, and suspends only for the logout request; every state
 * holder is passed through unchanged to saveSession, so a new screen state added there must also
 * be threaded through this parameter list.
 */
internal suspend fun logoutMemoSession(
    client: MemoClient,
    sessionState: MutableState<MemoSession?>,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    activity: MainActivity,
    accountGenerationState: MutableLongState,
    devicesState: MutableState<List<MemoDisplay>>,
    devicesLoadedState: MutableState<Boolean>,
    deviceLoadFailedState: MutableState<Boolean>,
    notesState: MutableState<List<MemoNote>>,
    reminderNotesState: MutableState<List<MemoNote>>,
    headGroupsState: MutableState<List<String>>,
    nextMemoCursorState: MutableState<String?>,
    loadedOlderMemosState: MutableState<Boolean>,
    firstMemoPageLoadedState: MutableState<Boolean>,
    memoPageErrorState: MutableState<String?>,
    loadingMoreMemosState: MutableState<Boolean>,
    claimState: MutableState<MemoClaim?>,
    pairedState: MutableState<MemoDisplay?>,
    guideStepState: MutableIntState,
    roomEditorState: MutableState<MemoDisplay?>,
    timeZoneRoomIdState: MutableState<String?>,
    invitingRoomState: MutableState<MemoDisplay?>,
    removeState: MutableState<MemoNote?>,
    archiveState: MutableState<MemoNote?>,
    archiveAttemptState: MutableState<MemoArchiveAttempt?>,
    withdrawTargetIdState: MutableState<String?>,
    withdrawalRevisionsState: MutableState<Map<String, Int>>,
    chooseMemoTargetsState: MutableState<Boolean>,
    pairDialogState: MutableState<Boolean>,
    pairingRestoreState: MutableState<MemoDisplay?>,
    editorSessionState: MutableState<MemoEditorSession?>,
    detailsIdState: MutableState<String?>,
    photoViewerState: MutableState<Boolean>,
    profileState: MutableState<PhoneProfile?>,
    profilePhotoState: MutableState<ByteArray?>,
    nameEditorState: MutableState<Boolean>,
    boardFilterState: MutableState<MemoBoardFilter>,
    pendingBoardFilterState: MutableState<MemoBoardFilter?>,
    pageState: MutableIntState,
    providerGenerationState: MutableLongState,
    providerPendingState: MutableState<Boolean>,
    commercialInitialState: MutableState<MemoCommercialResult?>,
    checkingCachedSessionState: MutableState<Boolean>,
    sessionCheckFailedState: MutableState<Boolean>,
    providerConfigLoadedState: MutableState<Boolean>,
    providerConfigFailedState: MutableState<Boolean>,
    securityActionState: MutableState<MemoSecurityAction?>,
    draftNameState: MutableState<String>,
    firstScreenOwnerState: MutableState<String?>,
    aboutOpenState: MutableState<Boolean>,
    helpOpenState: MutableState<Boolean>,
    feedbackOpenState: MutableState<Boolean>,
    followOpenState: MutableState<Boolean>,
    accountDeletionOpenState: MutableState<Boolean>,
    signOutConfirmState: MutableState<Boolean>,
    errorState: MutableState<String?>
) {
    // With no current session the call returns at once: the vault entry is left alone, saveSession
    // is not called and no request is sent. The captured session supplies the refresh token for
    // the request below.
    val session = sessionState.value ?: return
    // Clearing the vault entry comes first, so it is already done even if a later step throws or
    // the coroutine is cancelled.
    client.vault.set("memo_oauth", null)
    // The trailing null is the only argument that does not come straight from this function's
    // parameters.
    saveSession(
        sessionState,
        client,
        scope,
        homeNotice,
        withdrawalStatus,
        accountNotice,
        activity,
        accountGenerationState,
        devicesState,
        devicesLoadedState,
        deviceLoadFailedState,
        notesState,
        reminderNotesState,
        headGroupsState,
        nextMemoCursorState,
        loadedOlderMemosState,
        firstMemoPageLoadedState,
        memoPageErrorState,
        loadingMoreMemosState,
        claimState,
        pairedState,
        guideStepState,
        roomEditorState,
        timeZoneRoomIdState,
        invitingRoomState,
        removeState,
        archiveState,
        archiveAttemptState,
        withdrawTargetIdState,
        withdrawalRevisionsState,
        chooseMemoTargetsState,
        pairDialogState,
        pairingRestoreState,
        editorSessionState,
        detailsIdState,
        photoViewerState,
        profileState,
        profilePhotoState,
        nameEditorState,
        boardFilterState,
        pendingBoardFilterState,
        pageState,
        providerGenerationState,
        providerPendingState,
        commercialInitialState,
        checkingCachedSessionState,
        sessionCheckFailedState,
        providerConfigLoadedState,
        providerConfigFailedState,
        securityActionState,
        draftNameState,
        firstScreenOwnerState,
        aboutOpenState,
        helpOpenState,
        feedbackOpenState,
        followOpenState,
        accountDeletionOpenState,
        signOutConfirmState,
        errorState,
        null
    )
    // Server-side logout is best effort; failures other than cancellation are ignored.
    try {
        // Posts the captured refresh token to auth/logout, decodes the reply as UTF-8 JSON and
        // requires a "data" key; getValue throws when that key is missing, and the generic catch
        // below swallows that error like any network failure. The decoded object is never used.
        client.response(
            "auth/logout",
            "POST",
            memoObject("refreshToken" to session.refreshToken),
            null
        ).let { bytes -> client.json.parseToJsonElement(bytes.decodeToString()).jsonObject.getValue("data") }
            .let { value -> client.json.decodeFromJsonElement<JsonObject>(value) }
    } catch (e: CancellationException) {
        // CancellationException is rethrown so that cancelling the caller's coroutine still
        // propagates. Without this, the catch of Exception below would swallow it.
        throw e
    } catch (e: Exception) {
    }
}
