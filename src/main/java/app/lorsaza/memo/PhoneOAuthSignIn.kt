/*
 * Exchanges an OAuth authorization code and its verifier for a sign-in outcome, then hands that
 * outcome to the matching next step. The provider configuration is fetched first, and the exchange
 * is refused unless it reports commercial authentication as available. The exchange goes through
 * commercialRequest, which receives every piece of app and UI state it may need to touch. Its JSON
 * reply is decoded into a MemoCommercialResult. The result is applied only if no newer provider
 * attempt has started and no session exists, and its next field chooses between finishing the
 * profile and completing sign-in.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.jallador.core.ApiException
import kotlinx.coroutines.CoroutineScope

/**
 * The generation argument is expected to be the providerGeneration value captured when this
 * attempt began, because only that comparison decides whether the reply is still wanted. Most
 * other parameters are passed straight through to commercialRequest and completePhoneSignIn
 * unchanged. Failures surface as thrown exceptions: an ApiException when provider sign-in is
 * disabled, and an IllegalStateException for an unknown next value or a missing session.
 */
internal suspend fun phoneOAuthSignIn(
    code: String,
    verifier: String,
    client: MemoClient,
    generation: Long,
    providers: MutableState<MemoProviders>,
    providerConfigLoaded: MutableState<Boolean>,
    providerConfigFailed: MutableState<Boolean>,
    prefs: SharedPreferences,
    sessionState: MutableState<MemoSession?>,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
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
    authFocus: FocusManager,
    authKeyboard: SoftwareKeyboardController?,
) {
    // The returned snapshot is used for the gate below instead of reading providers.value, so the
    // check sees the configuration this fetch produced. The fetch also receives the providers
    // holder and the loaded and failed flags.
    val providerSnapshot = fetchProviderConfig(
        client,
        providers,
        providerConfigLoaded,
        providerConfigFailed,
    )
    // When commercialAuth is false, the code and verifier are never sent to the server.
    if (!providerSnapshot.commercialAuth) {
        // The error code is "configuration_required" with status 503, and tr supplies the message
        // in both English and Chinese.
        throw ApiException(
            "configuration_required", tr(
                "Provider sign-in is temporarily unavailable.",
                "第三方登录暂不可用。",
            ), 503
        )
    }
    // commercialRequest sends the code and verifier as the body to the auth/oauth path with
    // protocol 3. Its JSON element is then decoded with the client's own Json instance.
    // providerConfigLoaded is passed under the parameter name providerConfigured.
    val result = client.json.decodeFromJsonElement(
        MemoCommercialResult.serializer(),
        commercialRequest(
            client = client,
            prefs = prefs,
            session = sessionState,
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
            path = "auth/oauth?protocol=3",
            body = memoObject("code" to code, "verifier" to verifier),
        ),
    )
    // Drop the result if a newer provider attempt started or a session already exists.
    if (generation == providerGeneration.longValue && sessionState.value == null)
        // This branch runs only when the guard above passes. For example, if this attempt captured
        // generation 4 and a later attempt raised providerGeneration to 5, then 4 != 5 and the
        // reply is dropped without any state change, even if next is unsupported.
        // "complete_profile" only stores the result in commercialInitial, leaving sessionState
        // null for the profile step. "session" passes result.session to completePhoneSignIn, and
        // checkNotNull throws an IllegalStateException if the server omitted it. The trailing
        // false is passed positionally. Any other next value throws.
        when (result.next) {
            "complete_profile" -> commercialInitial.value = result
            "session" -> completePhoneSignIn(
                authFocus, authKeyboard, sessionState, prefs, client, scope, homeNotice,
                withdrawalStatus, accountNotice, activity, accountGeneration, devices,
                devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor,
                loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim,
                paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive,
                archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets,
                pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile,
                profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page,
                providerGeneration, providerPending, commercialInitial, checkingCachedSession,
                sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction,
                draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen,
                accountDeletionOpen, signOutConfirm, error, checkNotNull(result.session), false,
            )

            else -> throw IllegalStateException("Unsupported OAuth response")
        }
}
