/*
 * Packs a large set of app dependencies and Compose state holders into one object that can be
 * called like a suspending function. The constructor captures the network client, shared
 * preferences, activity, coroutine scope, notice states and dozens of MutableState holders once.
 * Each call forwards all of them, plus a function name, a JSON payload and a fixed true, to
 * commercialRequest and returns its JsonObject. The holders are passed by reference, so any state
 * commercialRequest writes lands in the same objects the caller observes, and nothing has to be
 * copied back.
 */
package app.lorsaza.memo

/**
 * The constructor parameters are stored unchanged and read only to be forwarded in invoke, so
 * their order here has no effect on behaviour; the order that matters is the one in the call
 * below. Many share a type, such as the MutableState<Boolean> holders for dialogs and loading
 * flags or the MutableState<MemoDisplay?> holders. Adding or removing one therefore means updating
 * both lists, and an argument misplaced among others of the same type would still compile.
 */
internal class CommercialRequestAction(
    private val client: MemoClient,
    private val prefs: android.content.SharedPreferences,
    private val session: androidx.compose.runtime.MutableState<MemoSession?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val homeNotice: PhoneNoticeState,
    private val withdrawalStatus: PhoneNoticeState,
    private val accountNotice: PhoneNoticeState,
    private val activity: MainActivity,
    private val accountGeneration: androidx.compose.runtime.MutableLongState,
    private val devices: androidx.compose.runtime.MutableState<List<MemoDisplay>>,
    private val devicesLoaded: androidx.compose.runtime.MutableState<Boolean>,
    private val deviceLoadFailed: androidx.compose.runtime.MutableState<Boolean>,
    private val notes: androidx.compose.runtime.MutableState<List<MemoNote>>,
    private val reminderNotes: androidx.compose.runtime.MutableState<List<MemoNote>>,
    private val headGroups: androidx.compose.runtime.MutableState<List<String>>,
    private val nextMemoCursor: androidx.compose.runtime.MutableState<String?>,
    private val loadedOlderMemos: androidx.compose.runtime.MutableState<Boolean>,
    private val firstMemoPageLoaded: androidx.compose.runtime.MutableState<Boolean>,
    private val memoPageError: androidx.compose.runtime.MutableState<String?>,
    private val loadingMoreMemos: androidx.compose.runtime.MutableState<Boolean>,
    private val claim: androidx.compose.runtime.MutableState<MemoClaim?>,
    private val paired: androidx.compose.runtime.MutableState<MemoDisplay?>,
    private val guideStep: androidx.compose.runtime.MutableIntState,
    private val roomEditor: androidx.compose.runtime.MutableState<MemoDisplay?>,
    private val timeZoneRoomId: androidx.compose.runtime.MutableState<String?>,
    private val invitingRoom: androidx.compose.runtime.MutableState<MemoDisplay?>,
    private val remove: androidx.compose.runtime.MutableState<MemoNote?>,
    private val archive: androidx.compose.runtime.MutableState<MemoNote?>,
    private val archiveAttempt: androidx.compose.runtime.MutableState<MemoArchiveAttempt?>,
    private val withdrawTargetId: androidx.compose.runtime.MutableState<String?>,
    private val withdrawalRevisions: androidx.compose.runtime.MutableState<Map<String, Int>>,
    private val chooseMemoTargets: androidx.compose.runtime.MutableState<Boolean>,
    private val pairDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val pairingRestore: androidx.compose.runtime.MutableState<MemoDisplay?>,
    private val editorSession: androidx.compose.runtime.MutableState<MemoEditorSession?>,
    private val detailsId: androidx.compose.runtime.MutableState<String?>,
    private val photoViewer: androidx.compose.runtime.MutableState<Boolean>,
    private val profile: androidx.compose.runtime.MutableState<PhoneProfile?>,
    private val profilePhoto: androidx.compose.runtime.MutableState<ByteArray?>,
    private val nameEditor: androidx.compose.runtime.MutableState<Boolean>,
    private val boardFilter: androidx.compose.runtime.MutableState<MemoBoardFilter>,
    private val pendingBoardFilter: androidx.compose.runtime.MutableState<MemoBoardFilter?>,
    private val page: androidx.compose.runtime.MutableIntState,
    private val providerGeneration: androidx.compose.runtime.MutableLongState,
    private val providerPending: androidx.compose.runtime.MutableState<Boolean>,
    private val commercialInitial: androidx.compose.runtime.MutableState<MemoCommercialResult?>,
    private val checkingCachedSession: androidx.compose.runtime.MutableState<Boolean>,
    private val sessionCheckFailed: androidx.compose.runtime.MutableState<Boolean>,
    private val providerConfigLoaded: androidx.compose.runtime.MutableState<Boolean>,
    private val providerConfigFailed: androidx.compose.runtime.MutableState<Boolean>,
    private val securityAction: androidx.compose.runtime.MutableState<MemoSecurityAction?>,
    private val draftName: androidx.compose.runtime.MutableState<String>,
    private val firstScreenOwner: androidx.compose.runtime.MutableState<String?>,
    private val aboutOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val helpOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val feedbackOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val followOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val accountDeletionOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val signOutConfirm: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>
) {
    // Arguments are positional and must line up one for one with commercialRequest's parameter
    // list: first the captured values in constructor order, then function, payload and the literal
    // true. Example: with function "x" and an empty payload, the call passes the same session
    // holder this object was built with, so if commercialRequest replaces session.value, the new
    // session is visible through that holder once the call returns. This method suspends for as
    // long as commercialRequest does, and any exception it throws passes straight through, since
    // nothing here catches it.
    suspend operator fun invoke(
        function: String,
        payload: kotlinx.serialization.json.JsonObject
    ): kotlinx.serialization.json.JsonObject = commercialRequest(
        client, prefs, session, scope, homeNotice, withdrawalStatus,
        accountNotice, activity, accountGeneration, devices,
        devicesLoaded, deviceLoadFailed, notes, reminderNotes,
        headGroups, nextMemoCursor, loadedOlderMemos,
        firstMemoPageLoaded, memoPageError, loadingMoreMemos,
        claim, paired, guideStep, roomEditor, timeZoneRoomId,
        invitingRoom, remove, archive, archiveAttempt,
        withdrawTargetId, withdrawalRevisions,
        chooseMemoTargets, pairDialog, pairingRestore,
        editorSession, detailsId, photoViewer, profile,
        profilePhoto, nameEditor, boardFilter,
        pendingBoardFilter, page, providerGeneration,
        providerPending, commercialInitial, checkingCachedSession,
        sessionCheckFailed, providerConfigLoaded,
        providerConfigFailed, securityAction, draftName,
        firstScreenOwner, aboutOpen, helpOpen, feedbackOpen,
        followOpen, accountDeletionOpen, signOutConfirm, error,
        function, payload, true
    )
}
