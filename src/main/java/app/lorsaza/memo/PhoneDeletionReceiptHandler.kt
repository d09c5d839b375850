/*
 * Reacts to an account-deletion receipt from the server by storing it, setting the stored sign-in
 * entry to null, emptying the remembered withdrawal revisions and finally resetting the phone UI
 * to a signed-out state. The class is itself a suspend function of the receipt, so callers invoke
 * it like a lambda. Its constructor captures only references to the client, preferences, keys and
 * Compose state holders, and every step writes through those shared references instead of
 * returning a value. The steps run in a fixed order inside one coroutine, so if any step throws,
 * the steps after it do not run.
 */
package app.lorsaza.memo

/**
 * Being private, this class can only be constructed within this file. Most fields are forwarded
 * one-to-one to saveSession, so adding a state holder to that call also means adding a matching
 * constructor field here. The handler keeps no state of its own beyond these references, so one
 * instance can be invoked repeatedly.
 */
internal class PhoneDeletionReceiptHandler(
    private val client: MemoClient,
    private val prefs: android.content.SharedPreferences,
    private val deletionReceiptKey: String,
    private val deletionReceipt: androidx.compose.runtime.MutableState<PhoneStoredDeletionReceipt?>,
    private val legacyDeletionNotice: androidx.compose.runtime.MutableState<String?>,
    private val withdrawalKey: String,
    private val withdrawalRevisions: androidx.compose.runtime.MutableState<Map<String, Int>>,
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
    private val error: androidx.compose.runtime.MutableState<String?>,
) : suspend (PhoneDeletionReceipt) -> Unit {
    // The receipt's status is checked only to choose the install record. Receipts of every
    // status are stored, and every receipt leads to sign-out.
    override suspend fun invoke(remoteReceipt: PhoneDeletionReceipt) {
        // Storing comes first, so the receipt is written under deletionReceiptKey and into the
        // deletionReceipt state before the vault and session are touched. install is
        // computed only when status equals "pending" and statusToken is non-null. Because Kotlin's
        // if is an expression whose branches are evaluated lazily, commercialInstall is not called
        // at all otherwise. For example, status "pending" with a null token gives a null install,
        // and so does any other status with a token.
        persistDeletionReceipt(
            client = client,
            deletionReceiptKey = deletionReceiptKey,
            prefs = prefs,
            deletionReceipt = deletionReceipt,
            legacyDeletionNotice = legacyDeletionNotice,
            remoteReceipt = remoteReceipt,
            install = if (remoteReceipt.status == "pending" && remoteReceipt.statusToken != null) commercialInstall(client, prefs) else null,
        )
        // The "memo_oauth" entry in client.vault is assigned null by index only after the receipt
        // has been stored. A failure while storing therefore leaves this entry as it was.
        client.vault.set("memo_oauth", null)
        // An empty map replaces whatever revisions were kept under withdrawalKey, so the
        // signed-out state starts with none. The same withdrawalRevisions holder is also passed to
        // saveSession below.
        keepWithdrawalRevisions(withdrawalKey, withdrawalRevisions, prefs, client, emptyMap())
        // This call runs last, after the receipt, vault entry and revisions are settled. It
        // receives every UI state holder by name, with the null session as the final argument.
        saveSession(
            sessionState = session,
            client = client,
            scope = scope,
            homeNotice = homeNotice,
            withdrawalStatus = withdrawalStatus,
            accountNotice = accountNotice,
            activity = activity,
            accountGeneration = accountGeneration,
            devices = devices,
            devicesLoaded = devicesLoaded,
            deviceLoadFailed = deviceLoadFailed,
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
            guideStep = guideStep,
            roomEditor = roomEditor,
            timeZoneRoomId = timeZoneRoomId,
            invitingRoom = invitingRoom,
            remove = remove,
            archive = archive,
            archiveAttempt = archiveAttempt,
            withdrawTargetId = withdrawTargetId,
            withdrawalRevisions = withdrawalRevisions,
            chooseMemoTargets = chooseMemoTargets,
            pairDialog = pairDialog,
            pairingRestore = pairingRestore,
            editorSession = editorSession,
            detailsId = detailsId,
            photoViewer = photoViewer,
            profile = profile,
            profilePhoto = profilePhoto,
            nameEditor = nameEditor,
            boardFilter = boardFilter,
            pendingBoardFilter = pendingBoardFilter,
            page = page,
            providerGeneration = providerGeneration,
            providerPending = providerPending,
            commercialInitial = commercialInitial,
            checkingCachedSession = checkingCachedSession,
            sessionCheckFailed = sessionCheckFailed,
            providerConfigLoaded = providerConfigLoaded,
            providerConfigFailed = providerConfigFailed,
            securityAction = securityAction,
            draftName = draftName,
            firstScreenOwner = firstScreenOwner,
            aboutOpen = aboutOpen,
            helpOpen = helpOpen,
            feedbackOpen = feedbackOpen,
            followOpen = followOpen,
            accountDeletionOpen = accountDeletionOpen,
            signOutConfirm = signOutConfirm,
            error = error,
            // Signed out: no session replaces the current one.
            null,
        )
    }
}
