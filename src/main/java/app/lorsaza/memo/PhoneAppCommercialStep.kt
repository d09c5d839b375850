/*
 * Guards an email sign-in request on the provider's configuration, then hands it on to the general
 * commercial request path. A single private suspend step first decides whether provider metadata
 * reports strict email auth. It reuses the cached answer when possible and fetches it otherwise.
 * If strict auth is absent and no initial commercial result exists, it fails with a
 * service-unavailable error. Otherwise it forwards the path, the JSON body and every piece of
 * shared screen and session state to commercialRequest, and returns that call's JSON result
 * unchanged.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jallador.core.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Callers must run this from a coroutine because the provider lookup and the forwarded request
 * both suspend. None of the many state holders are read or written here apart from the provider
 * config flags, providers and commercialInitial. The rest pass straight through so
 * commercialRequest can update the UI.
 */
internal suspend fun phoneAppCommercialStep(
    providerConfigLoaded: MutableState<Boolean>,
    providerConfigFailed: MutableState<Boolean>,
    providers: MutableState<MemoProviders>,
    client: MemoClient,
    commercialInitial: MutableState<MemoCommercialResult?>,
    prefs: SharedPreferences,
    session: MutableState<MemoSession?>,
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
    path: String,
    body: JsonObject,
): JsonObject {
    // Because && binds tighter than ||, the cached value is used only when config is loaded, did
    // not fail and has strictEmailAuth true. For example, loaded=true, failed=false, strict=true
    // yields true with no network call. loaded=false, or a cached strict=false, falls through to
    // fetchProviderConfig, and its returned strictEmailAuth decides. fetchProviderConfig receives
    // the same providers and flag holders. Any exception it throws propagates out before
    // commercialRequest runs.
    val providerMetadataAvailable = providerConfigLoaded.value &&
        !providerConfigFailed.value &&
        providers.value.strictEmailAuth ||
        fetchProviderConfig(
            client = client,
            providers = providers,
            providerConfigLoaded = providerConfigLoaded,
            providerConfigFailed = providerConfigFailed,
        ).strictEmailAuth
    // Without strict email auth, sign-in only proceeds when a commercial result is already present.
    if (!providerMetadataAvailable && commercialInitial.value == null) {
        // The code "configuration_required" and status 503 go to callers that handle ApiException.
        // tr supplies the message in English and Chinese. Nothing is forwarded in this case.
        throw ApiException(
            "configuration_required",
            tr(
                "Email sign-in is temporarily unavailable.",
                "邮箱登录暂不可用。",
            ),
            503,
        )
    }
    // Every state holder is passed by name so the long parameter list cannot shift silently. path
    // and body go last as the request's actual payload. The JsonObject from commercialRequest
    // becomes this step's result without further checks.
    return commercialRequest(
        client = client,
        prefs = prefs,
        session = session,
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
        path,
        body,
    )
}
