/*
 * The pairing and screen care panels of the phone home: pairing while pairDialog is open (the code,
 * then the wait for the screen's confirmation, then the connected screen), the room editor, the
 * screen's time zone, a room's screen replacement and the confirmation before a screen is deleted.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonElement

/**
 * The pairing panel, the room editor, the time zone, the replacement and the disconnect
 * confirmation are checked separately. More than one of them can be on screen in the same
 * composition, each in its own panel.
 */
@Composable
internal fun PhonePairingHost(
    current: MemoSession, activity: MainActivity, client: MemoClient, scope: CoroutineScope,
    scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>, camera: ManagedActivityResultLauncher<String, Boolean>,
    replacementRoom: MutableState<MemoDisplay?>, withdrawalKey: String, prefs: SharedPreferences, boardRequests: Mutex,
    providers: MutableState<MemoProviders>, session: MutableState<MemoSession?>, homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState, accountNotice: PhoneNoticeState, accountGeneration: MutableLongState,
    devices: MutableState<List<MemoDisplay>>, devicesLoaded: MutableState<Boolean>, deviceLoadFailed: MutableState<Boolean>,
    notes: MutableState<List<MemoNote>>, reminderNotes: MutableState<List<MemoNote>>, headGroups: MutableState<List<String>>,
    nextMemoCursor: MutableState<String?>, loadedOlderMemos: MutableState<Boolean>, firstMemoPageLoaded: MutableState<Boolean>,
    memoPageError: MutableState<String?>, loadingMoreMemos: MutableState<Boolean>, claim: MutableState<MemoClaim?>,
    paired: MutableState<MemoDisplay?>, guideStep: MutableIntState, roomEditor: MutableState<MemoDisplay?>,
    timeZoneRoomId: MutableState<String?>, invitingRoom: MutableState<MemoDisplay?>, remove: MutableState<MemoNote?>,
    archive: MutableState<MemoNote?>, archiveAttempt: MutableState<MemoArchiveAttempt?>, withdrawTargetId: MutableState<String?>,
    withdrawalRevisions: MutableState<Map<String, Int>>, chooseMemoTargets: MutableState<Boolean>,
    pairDialog: MutableState<Boolean>, pairingRestore: MutableState<MemoDisplay?>,
    editorSession: MutableState<MemoEditorSession?>, detailsId: MutableState<String?>, photoViewer: MutableState<Boolean>,
    profile: MutableState<PhoneProfile?>, profilePhoto: MutableState<ByteArray?>, nameEditor: MutableState<Boolean>,
    boardFilter: MutableState<MemoBoardFilter>, pendingBoardFilter: MutableState<MemoBoardFilter?>, page: MutableIntState,
    providerGeneration: MutableLongState, providerPending: MutableState<Boolean>,
    commercialInitial: MutableState<MemoCommercialResult?>, checkingCachedSession: MutableState<Boolean>,
    sessionCheckFailed: MutableState<Boolean>, providerConfigLoaded: MutableState<Boolean>,
    providerConfigFailed: MutableState<Boolean>, securityAction: MutableState<MemoSecurityAction?>,
    draftName: MutableState<String>, firstScreenOwner: MutableState<String?>, aboutOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>, feedbackOpen: MutableState<Boolean>, followOpen: MutableState<Boolean>,
    accountDeletionOpen: MutableState<Boolean>, signOutConfirm: MutableState<Boolean>, error: MutableState<String?>,
    busy: MutableState<Boolean>, pairInput: MutableState<String>, notifications: MutableState<Boolean>,
    soundReminders: MutableState<Boolean>, boardRevision: MutableLongState, roomName: MutableState<String>,
    disconnect: MutableState<MemoDisplay?>,
) {
    // Pairing shows only while pairDialog is true; closePairing hides it.
    if (pairDialog.value) MemoPanel {
        // Both values are read once, so the branch below is chosen from one consistent snapshot.
        val waiting = claim.value
        // The choice runs in order: a connected screen wins, then a waiting claim, then code
        // entry. With both paired and claim set, the connected content shows.
        val connected = paired.value
        // The connected content is given every pairing state, so it can reset the pairing itself.
        if (connected != null) with(PhoneAppPairingContent(
            connected, pairDialog, pairInput, page, scope, client, activity, guideStep, timeZoneRoomId, homeNotice,
            withdrawalStatus, providerPending, accountNotice, draftName, firstScreenOwner, pairingRestore, claim, paired,
            error, devices, session, busy, providers, editorSession, photoViewer, accountGeneration, devicesLoaded,
            deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded,
            memoPageError, loadingMoreMemos, roomEditor, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
            withdrawalRevisions, chooseMemoTargets, detailsId, profile, profilePhoto, nameEditor, boardFilter,
            pendingBoardFilter, providerGeneration, commercialInitial, checkingCachedSession, sessionCheckFailed,
            providerConfigLoaded, providerConfigFailed, securityAction, aboutOpen, helpOpen, feedbackOpen, followOpen,
            accountDeletionOpen, signOutConfirm,
        )) { Content() }
        else if (waiting != null) PhonePairingArea(
            waiting, pairInput, pairDialog, scope, client, activity, guideStep, timeZoneRoomId, homeNotice,
            withdrawalStatus, page, providerPending, accountNotice, draftName, firstScreenOwner, claim, pairingRestore,
            paired, error, providers, session, accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes,
            reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError,
            loadingMoreMemos, roomEditor, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
            withdrawalRevisions, chooseMemoTargets, editorSession, detailsId, photoViewer, profile, profilePhoto,
            nameEditor, boardFilter, pendingBoardFilter, providerGeneration, commercialInitial, checkingCachedSession,
            sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction, aboutOpen, helpOpen,
            feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, busy,
        )(this)
        else PhonePairingAreaContent(
            pairInput, pairingRestore, busy, error, activity, scanner, camera, providers, client, session, scope,
            homeNotice, withdrawalStatus, accountNotice, accountGeneration, devices, devicesLoaded, deviceLoadFailed,
            notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError,
            loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive,
            archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairDialog, editorSession,
            detailsId, photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page,
            providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed,
            providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen,
            feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, boardRequests, withdrawalKey, prefs,
            notifications, soundReminders, boardRevision,
        )(this)
    }
    // A set roomEditor opens its own panel, independent of pairDialog.
    roomEditor.value?.let { device ->
        MemoPanel {
            // The user id comes from the current session, which this host takes as non-null.
            PhoneAppContent(
                device, scope, client, current.user.id, roomName, busy, error, providerConfigFailed, providers,
                providerConfigLoaded, roomEditor, replacementRoom, timeZoneRoomId,
            )
            // Cancel and Save sit side by side in one row, below the room content.
            Row {
                // These buttons return their composable, and the trailing () draws it here.
                PhoneAppCancelButton(roomEditor, error, busy)()
                // Save gets roomName, the device and the pairing and board state that the room
                // content and the other buttons also receive.
                PhoneRoomSaveButton(
                    scope, busy, roomName, device, client, session, homeNotice, withdrawalStatus, accountNotice, activity,
                    accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups,
                    nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired,
                    guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
                    withdrawalRevisions, chooseMemoTargets, pairDialog, pairInput, pairingRestore, editorSession, detailsId,
                    photoViewer, profile, profilePhoto, nameEditor, draftName, boardFilter, firstScreenOwner,
                    pendingBoardFilter, page, providerGeneration, commercialInitial, checkingCachedSession,
                    sessionCheckFailed, providerConfigLoaded, providerConfigFailed, providerPending, boardRequests,
                    securityAction, withdrawalKey, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen,
                    signOutConfirm, prefs, error, notifications, soundReminders, boardRevision, providers,
                )()
            }
        }
    }
    // The screen's zone is set to the phone's.
    devices.value.firstOrNull { it.id == timeZoneRoomId.value }?.let { room ->
        val selected = remember(room.id) { mutableStateOf<String?>(ZoneId.systemDefault().id) }
        // Once the screen is on the phone's zone there is nothing (more) to save, and the panel offers close.
        val choosing = remember(room.id, room.timeZone) { mutableStateOf(room.timeZone != selected.value) }
        // The panel shows only while timeZoneRoomId matches a loaded screen. Setting it to null,
        // or the screen leaving devices, removes the panel.
        MemoPanel {
            // The row shows the screen's zone and then the selected one, for example "Europe/Paris
            // → Asia/Shanghai".
            PhoneSettingRow(tr("Screen time zone", "屏幕时区"), R.drawable.memo_proto_language, "${room.timeZone} → ${selected.value}")
            // The buttons get a save callback, the selection, whether they may act, the room, a
            // close that clears timeZoneRoomId, and choosing. choosing is recomputed whenever the
            // screen's stored zone changes, so once a sync brings it to the selected zone, it
            // turns false.
            PhoneTimeZoneEditorButtons({ zone, muted ->
                phoneAppAct(scope, busy, error) {
                    // The sync gets this room, the chosen zone and the full account state.
                    phoneDeviceSync(
                        zone, homeNotice, client, room, muted, null, session, scope, withdrawalStatus, accountNotice, activity,
                        accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups,
                        nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired,
                        guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
                        withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId,
                        photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page,
                        providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed,
                        providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen,
                        helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error, boardRequests,
                        withdrawalKey, prefs, pairInput, notifications, soundReminders, boardRevision, providers,
                    )
                }
            }, selected, busy.value, room, { timeZoneRoomId.value = null }, choosing)()
        }
    }
    // A room chosen for replacement gets its own flow. Its requests go through authorized and the
    // supplied token. Both back and home simply clear replacementRoom, which ends the flow.
    replacementRoom.value?.let { room ->
        MemoScreenReplacement(room, current.user.id, client, !busy.value, { path, method, body ->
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
            ) { token -> client.call<JsonElement>(path, method, body, token) }
        }, back = { replacementRoom.value = null }, home = { replacementRoom.value = null })
    }
    // The disconnect confirmation shows while a device is set in disconnect. Cancel clears it, and
    // disconnectDevice also receives disconnect.
    disconnect.value?.let { device ->
        MemoPanel {
            // The device's name fills the %s in the chosen-language text: a screen named "Kitchen"
            // gives "Disconnect Kitchen?".
            Text(tr("Disconnect %s?", "解绑 %s？").format(device.name), color = Ink)
            // The action is disabled while another action is busy, which keeps a second tap from
            // starting a second disconnect.
            MemoAction(tr("Disconnect screen", "解绑此设备"), !busy.value) {
                // The disconnect runs inside phoneAppAct with the busy and error states.
                phoneAppAct(scope, busy, error) {
                    // The device confirmed in this panel is the one passed on.
                    disconnectDevice(
                        client, device, session, scope, homeNotice, withdrawalStatus, accountNotice, activity,
                        accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups,
                        nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired,
                        guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
                        withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId,
                        photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page,
                        providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed,
                        providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen,
                        helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error, disconnect,
                        boardRequests, withdrawalKey, prefs, pairInput, notifications, soundReminders, boardRevision, providers,
                    )
                }
            }
            // Cancel only closes the panel; the device stays connected.
            MemoAction(strings.cancel()) { disconnect.value = null }
        }
    }
}
