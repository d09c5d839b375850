/*
 * Sends user feedback through the authorized wrapper, then closes the feedback dialog and shows a
 * thank-you notice. The wrapper receives the client, the session and every piece of screen state.
 * It calls back with a token, which feedbackRequest forwards as its last argument. The send only
 * counts as successful if the server confirms receipt with received set to true. Any other reply
 * throws, so the dialog stays open and no notice appears. Of all the holders passed in, only
 * feedbackOpen and accountNotice are changed directly here.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive

/**
 * Must be called from a coroutine. Every state holder is forwarded unchanged to authorized, so
 * callers must pass the same instances the screen reads, or any change made there will not show
 * up.
 */
internal suspend fun submitFeedback(
    accountNotice: PhoneNoticeState,
    client: MemoClient,
    requestId: String,
    message: String,
    session: MutableState<MemoSession?>,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    activity: MainActivity,
    accountGeneration: MutableLongState,
    devices: MutableState<List<MemoDisplay>>,
    devicesLoaded: MutableState<Boolean>,
    deviceLoadFailed: MutableState<Boolean>,
    notes: MutableState<List<MemoNote>>,
    reminderNotes: MutableState<List<MemoNote>>,
    headGroups: MutableState<List<String>>,
    nextMemoCursor: MutableState<String?>,
    loadedOlderMemos: MutableState<Boolean>,
    firstMemoPageLoaded: MutableState<Boolean>,
    memoPageError: MutableState<String?>,
    loadingMoreMemos: MutableState<Boolean>,
    claim: MutableState<MemoClaim?>,
    paired: MutableState<MemoDisplay?>,
    guideStep: MutableIntState,
    roomEditor: MutableState<MemoDisplay?>,
    timeZoneRoomId: MutableState<String?>,
    invitingRoom: MutableState<MemoDisplay?>,
    remove: MutableState<MemoNote?>,
    archive: MutableState<MemoNote?>,
    archiveAttempt: MutableState<MemoArchiveAttempt?>,
    withdrawTargetId: MutableState<String?>,
    withdrawalRevisions: MutableState<Map<String, Int>>,
    chooseMemoTargets: MutableState<Boolean>,
    pairDialog: MutableState<Boolean>,
    pairingRestore: MutableState<MemoDisplay?>,
    editorSession: MutableState<MemoEditorSession?>,
    detailsId: MutableState<String?>,
    photoViewer: MutableState<Boolean>,
    profile: MutableState<PhoneProfile?>,
    profilePhoto: MutableState<ByteArray?>,
    nameEditor: MutableState<Boolean>,
    boardFilter: MutableState<MemoBoardFilter>,
    pendingBoardFilter: MutableState<MemoBoardFilter?>,
    page: MutableIntState,
    providerGeneration: MutableLongState,
    providerPending: MutableState<Boolean>,
    commercialInitial: MutableState<MemoCommercialResult?>,
    checkingCachedSession: MutableState<Boolean>,
    sessionCheckFailed: MutableState<Boolean>,
    providerConfigLoaded: MutableState<Boolean>,
    providerConfigFailed: MutableState<Boolean>,
    securityAction: MutableState<MemoSecurityAction?>,
    draftName: MutableState<String>,
    firstScreenOwner: MutableState<String?>,
    aboutOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    feedbackOpen: MutableState<Boolean>,
    followOpen: MutableState<Boolean>,
    accountDeletionOpen: MutableState<Boolean>,
    signOutConfirm: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The lambda's JsonObject result becomes response. Arguments are passed by position, and many
    // holders share a type, such as MutableState<Boolean>. Swapping two of them would still
    // compile but would wire the wrong state, so the order must follow authorized's parameter
    // list.
    val response = authorized(
        client,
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
    ) { token -> feedbackRequest(client, requestId, message, token) }
    // check throws IllegalStateException when received is missing, false or the string "true". The
    // comparison is against the boolean JSON primitive, so a quoted value never matches.
    check(response["received"] == JsonPrimitive(true))
    feedbackOpen.value = false
    // tr is given the English and the Chinese text of the message. The notice goes to
    // accountNotice rather than homeNotice.
    accountNotice.show(tr("Thanks. Your feedback was sent.", "谢谢，反馈已发送。"))
}
