/*
 * Renders the screen shown once a memo display is connected. It is a composable that runs in a
 * column and owns no state of its own. Every field is a holder owned by the caller, so a write
 * here recomposes whatever else reads that holder. Both buttons first pass the pairing holders to
 * closePairing and then set page. The primary button also hands the whole holder set to
 * startEditor, with the connected device as the target. The secondary button stops at page 0.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

/**
 * The constructor stores references to the caller's holders, not snapshots. Most of them are
 * forwarded unchanged to startEditor. Adding or reordering a holder therefore means updating both
 * this list and that call.
 */
internal class PhoneAppPairingContent(
    private val device: MemoDisplay,
    private val pairDialog: MutableState<Boolean>,
    private val pairInput: MutableState<String>,
    private val page: MutableIntState,
    private val scope: CoroutineScope,
    private val client: MemoClient,
    private val activity: MainActivity,
    private val guideStep: MutableIntState,
    private val timeZoneRoomId: MutableState<String?>,
    private val homeNotice: PhoneNoticeState,
    private val withdrawalStatus: PhoneNoticeState,
    private val providerPending: MutableState<Boolean>,
    private val accountNotice: PhoneNoticeState,
    private val draftName: MutableState<String>,
    private val firstScreenOwner: MutableState<String?>,
    private val pairingRestore: MutableState<MemoDisplay?>,
    private val claim: MutableState<MemoClaim?>,
    private val paired: MutableState<MemoDisplay?>,
    private val error: MutableState<String?>,
    private val devices: MutableState<List<MemoDisplay>>,
    private val session: MutableState<MemoSession?>,
    private val busy: MutableState<Boolean>,
    private val providers: MutableState<MemoProviders>,
    private val editorSession: MutableState<MemoEditorSession?>,
    private val photoViewer: MutableState<Boolean>,
    private val accountGeneration: MutableLongState,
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
    private val roomEditor: MutableState<MemoDisplay?>,
    private val invitingRoom: MutableState<MemoDisplay?>,
    private val remove: MutableState<MemoNote?>,
    private val archive: MutableState<MemoNote?>,
    private val archiveAttempt: MutableState<MemoArchiveAttempt?>,
    private val withdrawTargetId: MutableState<String?>,
    private val withdrawalRevisions: MutableState<Map<String, Int>>,
    private val chooseMemoTargets: MutableState<Boolean>,
    private val detailsId: MutableState<String?>,
    private val profile: MutableState<PhoneProfile?>,
    private val profilePhoto: MutableState<ByteArray?>,
    private val nameEditor: MutableState<Boolean>,
    private val boardFilter: MutableState<MemoBoardFilter>,
    private val pendingBoardFilter: MutableState<MemoBoardFilter?>,
    private val providerGeneration: MutableLongState,
    private val commercialInitial: MutableState<MemoCommercialResult?>,
    private val checkingCachedSession: MutableState<Boolean>,
    private val sessionCheckFailed: MutableState<Boolean>,
    private val providerConfigLoaded: MutableState<Boolean>,
    private val providerConfigFailed: MutableState<Boolean>,
    private val securityAction: MutableState<MemoSecurityAction?>,
    private val aboutOpen: MutableState<Boolean>,
    private val helpOpen: MutableState<Boolean>,
    private val feedbackOpen: MutableState<Boolean>,
    private val followOpen: MutableState<Boolean>,
    private val accountDeletionOpen: MutableState<Boolean>,
    private val signOutConfirm: MutableState<Boolean>,
) {
// This is an extension on ColumnScope, so it can only be called inside a Column. It emits the
// heading, the device card, the primary action and the dismiss button in that vertical order.
@Composable
    fun ColumnScope.Content() {
        // The translated template holds one %s, which format fills with device.name. A translation
        // without that placeholder would drop the name. tr receives the English text first and the
        // Chinese text second.
        PhoneAuthHeading(tr("%s is connected", "%s 已连接").format(device.name), tr("You’re ready to send a little hello.", "可以发送问候了。"), fontSize = 26.sp)
        // Within the click, closePairing runs on the pairing holders before page is set to 1 and
        // startEditor is called. startEditor gets pairInput as its last positional argument and
        // target = device, so the editor receives this display explicitly.
        MemoAction(label = tr("Write your first Memo", "写第一条 Memo"), click = {
                closePairing(pairingRestore, claim, paired, pairDialog, pairInput, error)
                page.intValue = 1
                startEditor(devices, editorSession, photoViewer, error, target = device)
            })
        // Dismiss path: it makes the same closePairing call as the primary action, but sets page
        // to 0 and never calls startEditor.
        TextButton(onClick = {
                closePairing(pairingRestore, claim, paired, pairDialog, pairInput, error)
                page.intValue = 0
            }) { Text(tr("Not now", "取消")) }
    }
}
