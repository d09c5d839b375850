/*
 * The phone's pairing with a screen. A typed or scanned code is claimed for the account (connect);
 * the claim then waits until the screen's owner confirms on the screen, which the refresh sees as
 * the screen joining the devices. A waiting claim can be let go (cancelPhonePairing), and
 * closePairing leaves pairing altogether.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.jallador.core.ApiException
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * The code goes to "pairings" with the id of the screen being restored, or null when none is being
 * restored. The claim the server returns becomes the waiting claim. If the request throws, claim
 * and pairInput are left as they were, so the typed code stays for another try.
 */
internal fun connect(
    pairingRestore: MutableState<MemoDisplay?>,
    providers: MutableState<MemoProviders>,
    client: MemoClient,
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
    boardRequests: Mutex,
    withdrawalKey: String,
    prefs: SharedPreferences,
    pairInput: MutableState<String>,
    notifications: MutableState<Boolean>,
    soundReminders: MutableState<Boolean>,
    boardRevision: MutableLongState,
    busy: MutableState<Boolean>,
    code: String,
) {
    // The claim and the refresh run inside phoneAppAct, with the busy and error states.
    phoneAppAct(scope, busy, error) {
        // The request goes through authorized, with the account's state and the request object;
        // its result is the claim.
        val made = authorized(
            client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices,
            devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos,
            firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId,
            invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets,
            pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor,
            boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial,
            checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction,
            draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen,
            signOutConfirm, error,
            PairingClaimRequest(client, "pairings", memoObject("code" to code, "displayId" to pairingRestore.value?.id)),
        )
        // A claim makes PhonePairingHost switch from code entry to the waiting area, unless a
        // screen is already set as paired, which takes precedence.
        claim.value = made
        // The code is cleared only after the claim succeeds.
        pairInput.value = ""
        // A screen that joins at once (an invite) is found by the refresh straight away.
        phoneAppRefresh(
            boardRequests, session, accountGeneration, client, activity, deviceLoadFailed, pendingBoardFilter,
            memoPageError, devicesLoaded, devices, withdrawalRevisions, withdrawalKey, prefs, claim, pairingRestore,
            paired, pairInput, error, pairDialog, notes, detailsId, reminderNotes, notifications, soundReminders,
            editorSession, photoViewer, chooseMemoTargets, boardFilter, boardRevision, headGroups, nextMemoCursor,
            loadedOlderMemos, firstMemoPageLoaded, loadingMoreMemos, providers, scope, homeNotice, withdrawalStatus,
            accountNotice, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt,
            withdrawTargetId, profile, profilePhoto, nameEditor, page, providerGeneration, providerPending,
            commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed,
            securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen,
            accountDeletionOpen, signOutConfirm,
        )
    }
}

/** Lets go of the waiting claim; choosing another room goes back to the code, otherwise pairing closes. */
internal fun cancelPhonePairing(
    providers: MutableState<MemoProviders>,
    client: MemoClient,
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
    pairInput: MutableState<String>,
    busy: MutableState<Boolean>,
    chooseAnother: Boolean = false,
) {
    // Without a waiting claim there is nothing to let go, so nothing happens.
    val pending = claim.value ?: return
    // The cancel goes through phoneAppAct and authorized, like the claim. If it throws, the steps
    // after it are skipped and the claim stays.
    phoneAppAct(scope, busy, error) {
        // The cancel request is built around the same claim object that was read before the block.
        authorized(
            client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices,
            devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos,
            firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId,
            invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets,
            pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor,
            boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial,
            checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction,
            draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen,
            signOutConfirm, error,
            PairingCancel(client, pending),
        )
        // Choosing another room clears only the claim and the input. pairingRestore and the open
        // dialog stay, so the host shows code entry again for the same room.
        if (chooseAnother) {
            claim.value = null
            pairInput.value = ""
        } else {
            // Otherwise every pairing state is reset, and the pairing panel closes.
            closePairing(pairingRestore, claim, paired, pairDialog, pairInput, error)
        }
    }
}

/**
 * Every pairing state goes back to its idle value. With pairDialog false, PhonePairingHost shows
 * no pairing panel. With pairingRestore null, the next connect sends a null displayId.
 */
internal fun closePairing(
    pairingRestore: MutableState<MemoDisplay?>,
    claim: MutableState<MemoClaim?>,
    paired: MutableState<MemoDisplay?>,
    pairDialog: MutableState<Boolean>,
    pairInput: MutableState<String>,
    error: MutableState<String?>,
) {
    // This order has no dependency between its steps; all six writes are independent.
    pairingRestore.value = null
    claim.value = null
    paired.value = null
    pairDialog.value = false
    pairInput.value = ""
    error.value = null
}

// Pairing QR codes only, read with the app's own capture screen.
internal fun scan(scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) = scanner.launch(
    ScanOptions().setCaptureActivity(MemoQrCapture::class.java).setPrompt("").setOrientationLocked(false)
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false),
)

/**
 * The result is a RowScope composable lambda, for use as button content. It builds
 * CancelLabelContent with providers and invokes it inside that receiver.
 */
internal fun PairingCancelLabel(providers: MutableState<MemoProviders>): @Composable RowScope.() -> Unit = {
    with(CancelLabelContent(providers)) { invoke() }
}

/**
 * The title is always centred and bold at fontSize, 28 sp unless given. The subtitle row appears
 * only when one is passed.
 */
@Composable
internal fun PhoneAuthHeading(title: String, subtitle: String? = null, fontSize: TextUnit = 28.sp) {
    // Ink is used for the title and SecondaryInk for the subtitle, keeping the title dominant.
    Text(title, color = Ink, fontSize = fontSize, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    subtitle?.let { Text(it, color = SecondaryInk, textAlign = TextAlign.Center) }
}

/**
 * The object groups text lookups by function, so each call goes through tr again rather than
 * storing a string.
 */
internal object strings {
    /**
     * The English and Chinese labels are passed together to tr, which returns the one to show.
     */
    fun cancel() = tr("Cancel", "取消")
}
