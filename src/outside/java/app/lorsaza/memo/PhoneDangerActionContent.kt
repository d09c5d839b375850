/*
 * Renders the account-deletion button for the phone screen and, on click, hands the screen's state
 * to phoneAppAct. The composable takes every state holder the action may need. It bundles them
 * into a PhoneActionLambda together with the activity, client, preferences, withdrawal key and
 * board Mutex. It then passes that bundle, along with scope, busy and error, to phoneAppAct. The
 * busy flag gates the button, so taps are blocked while busy is true.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Most parameters are MutableState holders shared with the caller, so any write through them
 * reaches the caller's UI state. By contrast, selected and limited are plain values captured as of
 * the latest composition.
 */
@Composable
fun PhoneDangerActionContent(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    activity: MainActivity,
    withdrawalStatus: PhoneNoticeState,
    accountGeneration: MutableLongState,
    archiveAttempt: MutableState<MemoArchiveAttempt?>,
    selected: MemoNote?,
    limited: Boolean,
    client: MemoClient,
    session: MutableState<MemoSession?>,
    homeNotice: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    devices: MutableState<List<MemoDisplay>>,
    devicesLoaded: MutableState<Boolean>,
    deviceLoadFailed: MutableState<Boolean>,
    notes: MutableState<List<MemoNote>>,
    reminderNotes: MutableState<List<MemoNote>>,
    headGroups: MutableState<List<String>?>,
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
    pendingBoardFilter: MutableState<MemoBoardFilter>,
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
    boardRequests: Mutex,
    withdrawalKey: String,
    prefs: SharedPreferences,
    pairInput: MutableState<String>,
    aboutOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    feedbackOpen: MutableState<Boolean>,
    followOpen: MutableState<Boolean>,
    accountDeletionOpen: MutableState<Boolean>,
    signOutConfirm: MutableState<Boolean>,
    notifications: MutableState<Boolean>,
    soundReminders: MutableState<Boolean>,
    boardRevision: MutableLongState,
    providers: MutableState<MemoProviders?>
) {
    // Each tap builds a new PhoneActionLambda with arguments passed by position. Their order
    // differs from this function's parameter order: scope follows session, and error comes after
    // the dialog flags. Any change to PhoneActionLambda's constructor must therefore be matched
    // here argument by argument. error goes both to phoneAppAct and into the bundle. Reading
    // busy.value for enabled makes the button recompose and re-enable once busy returns to false.
    PhoneDangerButton(
        { phoneAppAct(scope, busy, error, PhoneActionLambda(activity, withdrawalStatus, accountGeneration, archiveAttempt, selected, limited, client, session, scope, homeNotice, accountNotice, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error, boardRequests, withdrawalKey, prefs, pairInput, notifications, soundReminders, boardRevision, providers)) },
        enabled = !busy.value
    ) { Text("Delete Account", fontWeight = FontWeight.SemiBold) }
}
