/*
 * Runs commercialRequest for PhoneApp with silent = true. It passes through the client, preference
 * store, session, coroutine scope, notice states, activity and every Compose state holder the
 * request may read or write. It keeps no state of its own. All shared state lives in the
 * MutableState, MutableIntState and MutableLongState holders the caller owns, so writes made
 * during the request reach every composable reading the same holders. Because it is a suspend
 * function, it has to be called from a coroutine. The scope argument is only forwarded and is not
 * used here.
 */
package app.lorsaza.memo

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Every argument is forwarded positionally, so the order declared here must stay in step with
 * commercialRequest's parameter order. The compiler catches only type mismatches, and many
 * neighbours share a type, such as devicesLoadedDelegate and deviceLoadFailedDelegate, both
 * MutableState<Boolean>. Swapping two of those would still compile but write to the wrong state.
 * name and note come last, and note may be null. The named silent = true is the only thing this
 * wrapper adds, and the result is commercialRequest's JsonObject?, null included.
 */
private suspend fun PhoneApp.commercialRequestRunner(
    client: MemoClient,
    prefs: SharedPreferences,
    sessionDelegate: MutableState<MemoSession?>,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    activity: MainActivity,
    accountGenerationDelegate: MutableLongState,
    devicesDelegate: MutableState<List<MemoDisplay>>,
    devicesLoadedDelegate: MutableState<Boolean>,
    deviceLoadFailedDelegate: MutableState<Boolean>,
    notesDelegate: MutableState<List<MemoNote>>,
    reminderNotesDelegate: MutableState<List<MemoNote>>,
    headGroupsDelegate: MutableState<List<String>>,
    nextMemoCursorDelegate: MutableState<String?>,
    loadedOlderMemosDelegate: MutableState<Boolean>,
    firstMemoPageLoadedDelegate: MutableState<Boolean>,
    memoPageErrorDelegate: MutableState<String>,
    loadingMoreMemosDelegate: MutableState<Boolean>,
    claimDelegate: MutableState<MemoClaim?>,
    pairedDelegate: MutableState<MemoDisplay?>,
    guideStepDelegate: MutableIntState,
    roomEditorDelegate: MutableState<MemoDisplay?>,
    timeZoneRoomIdDelegate: MutableState<String?>,
    invitingRoomDelegate: MutableState<MemoDisplay?>,
    removeDelegate: MutableState<MemoNote?>,
    archiveDelegate: MutableState<MemoNote?>,
    archiveAttemptDelegate: MutableState<MemoArchiveAttempt?>,
    withdrawTargetIdDelegate: MutableState<String?>,
    withdrawalRevisionsDelegate: MutableState<Map<String, Int>>,
    chooseMemoTargetsDelegate: MutableState<Boolean>,
    pairDialogDelegate: MutableState<Boolean>,
    pairingRestoreDelegate: MutableState<MemoDisplay?>,
    editorSessionDelegate: MutableState<MemoEditorSession?>,
    detailsIdDelegate: MutableState<String?>,
    photoViewerDelegate: MutableState<Boolean>,
    profileDelegate: MutableState<PhoneProfile?>,
    profilePhotoDelegate: MutableState<ByteArray?>,
    nameEditorDelegate: MutableState<Boolean>,
    boardFilterDelegate: MutableState<MemoBoardFilter>,
    pendingBoardFilterDelegate: MutableState<MemoBoardFilter>,
    pageDelegate: MutableIntState,
    providerGenerationDelegate: MutableLongState,
    providerPendingDelegate: MutableState<Boolean>,
    commercialInitialDelegate: MutableState<MemoCommercialResult?>,
    checkingCachedSessionDelegate: MutableState<Boolean>,
    sessionCheckFailedDelegate: MutableState<Boolean>,
    providerConfigLoadedDelegate: MutableState<Boolean>,
    providerConfigFailedDelegate: MutableState<Boolean>,
    securityActionDelegate: MutableState<MemoSecurityAction?>,
    draftNameDelegate: MutableState<String>,
    firstScreenOwnerDelegate: MutableState<String?>,
    aboutOpenDelegate: MutableState<Boolean>,
    helpOpenDelegate: MutableState<Boolean>,
    feedbackOpenDelegate: MutableState<Boolean>,
    followOpenDelegate: MutableState<Boolean>,
    accountDeletionOpenDelegate: MutableState<Boolean>,
    signOutConfirmDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    name: String,
    note: JsonObject?,
): JsonObject? =
    commercialRequest(
        client, prefs, sessionDelegate, scope, homeNotice, withdrawalStatus, accountNotice,
        activity, accountGenerationDelegate, devicesDelegate, devicesLoadedDelegate,
        deviceLoadFailedDelegate, notesDelegate, reminderNotesDelegate, headGroupsDelegate,
        nextMemoCursorDelegate, loadedOlderMemosDelegate, firstMemoPageLoadedDelegate,
        memoPageErrorDelegate, loadingMoreMemosDelegate, claimDelegate, pairedDelegate,
        guideStepDelegate, roomEditorDelegate, timeZoneRoomIdDelegate, invitingRoomDelegate,
        removeDelegate, archiveDelegate, archiveAttemptDelegate, withdrawTargetIdDelegate,
        withdrawalRevisionsDelegate, chooseMemoTargetsDelegate, pairDialogDelegate,
        pairingRestoreDelegate, editorSessionDelegate, detailsIdDelegate, photoViewerDelegate,
        profileDelegate, profilePhotoDelegate, nameEditorDelegate, boardFilterDelegate,
        pendingBoardFilterDelegate, pageDelegate, providerGenerationDelegate,
        providerPendingDelegate, commercialInitialDelegate, checkingCachedSessionDelegate,
        sessionCheckFailedDelegate, providerConfigLoadedDelegate, providerConfigFailedDelegate,
        securityActionDelegate, draftNameDelegate, firstScreenOwnerDelegate, aboutOpenDelegate,
        helpOpenDelegate, feedbackOpenDelegate, followOpenDelegate,
        accountDeletionOpenDelegate, signOutConfirmDelegate, errorDelegate,
        name, note, silent = true,
    )
