/*
 * Adapts the phone app's authorized-call handling into a plain suspend function of action,
 * idempotency key and JSON payload that returns a JsonElement. The class keeps the client,
 * session, coroutine scope, activity, three notice states and many Compose state holders. On each
 * call it wraps the three arguments in a PhoneAuthorizedRequest and hands that request, along with
 * every held reference, to phoneAppAuthorized. Because it holds the MutableState objects
 * themselves rather than snapshots of their values, each call sees current UI state, and any
 * change phoneAppAuthorized makes through them reaches the same holders the screens read. The
 * holders are shared with whoever built this object; this class only passes them along.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Runs a client call through the phone app's authorized-call handling, which has access to all UI state.
private class PhoneAuthorizedCall(
    private val client: MemoClient,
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
    private val commercialInitial: MutableState<MemoCommercialResult>,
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
    private val error: MutableState<String>,
) : suspend (String, String, JsonObject) -> JsonElement {
    // Implementing the suspend function type lets an instance be passed wherever a suspend
    // (String, String, JsonObject) -> JsonElement is expected, so callers invoke it as
    // call(action, key, payload) without knowing about the UI state behind it. As a suspend
    // function it may pause while phoneAppAuthorized suspends.
    override suspend fun invoke(action: String, idempotencyKey: String, payload: JsonObject): JsonElement {
        // A new request is built for every call, so nothing from an earlier call is carried in
        // this object; the idempotency key goes into the request unchanged.
        val request = PhoneAuthorizedRequest(client, action, idempotencyKey, payload)
        // Arguments are positional and must stay in the exact order of phoneAppAuthorized's
        // parameters. Many share a type, such as the three PhoneNoticeState values, the two
        // MutableLongState generations and the many MutableState<Boolean> flags, so swapping two
        // of them would still compile but would update the wrong state. The result is returned as
        // is, and any exception thrown propagates to the caller because nothing here catches it.
        return phoneAppAuthorized(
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
            request,
        )
    }
}
