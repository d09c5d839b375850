/*
 * Shows a confirmation screen once a phone is connected to a display: a heading that names the
 * device, a short line of text and two actions. The class takes the display and many shared
 * Compose state holders from its caller. It is itself a composable lambda, so the caller can pass
 * an instance anywhere composable content is expected. Both actions set paired to null, and the
 * primary one then calls startEditor with the device and 0.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

private class PhoneConnectedContent(
    private val device: MemoDisplay,
    private val draftBinding: String?,
    private val draftStore: MemoDraftStore,
    private val scope: CoroutineScope,
    private val client: MemoClient,
    private val activity: MainActivity?,
    private val loginStep: MutableIntState,
    private val email: MutableState<String>,
    private val firstScreenOwner: MutableState<String?>,
    private val paired: MutableState<MemoDisplay?>,
    private val devices: MutableState<List<MemoDisplay>>,
    private val draftLoadedFor: MutableState<String?>,
    private val error: MutableState<String>,
    private val draftJournal: MutableState<MemoDraftJournal?>,
    private val detailsId: MutableState<String?>,
    private val page: MutableIntState,
    private val editorOpen: MutableState<Boolean>,
    private val draftWrite: MutableLongState,
    private val photoViewer: MutableState<Boolean>,
    private val session: MutableState<MemoSession?>,
    private val accountGeneration: MutableLongState,
    private val notes: MutableState<List<MemoNote>>,
    private val reminderNotes: MutableState<List<MemoNote>>,
    private val headGroups: MutableState<List<String>>,
    private val nextMemoCursor: MutableState<String?>,
    private val loadedOlderMemos: MutableState<Boolean>,
    private val firstMemoPageLoaded: MutableState<Boolean>,
    private val memoPageError: MutableState<String>,
    private val loadingMoreMemos: MutableState<Boolean>,
    private val claim: MutableState<MemoClaim?>,
    private val roomEditor: MutableState<MemoDisplay?>,
    private val invitingRoom: MutableState<MemoDisplay?>,
    private val pairDialog: MutableState<Boolean>,
    private val discardDraft: MutableState<Boolean>,
    private val profile: MutableState<PhoneProfile?>,
    private val nameEditor: MutableState<Boolean>,
    private val filteredDisplay: MutableState<String>,
    private val otp: MutableState<String>,
    private val draftName: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val pairInput: MutableState<String>,
) : @Composable () -> Unit {

    // Composition only reads device.name and localized text; paired is written only from the click
    // handlers, never while composing.
    @Composable
    override fun invoke() {
        // spacedBy(12.dp) puts a fixed 12 dp gap between the four children. padding comes first in
        // the modifier chain, so the column fills the width left after a 24 dp inset on each side.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(24.dp).fillMaxWidth(),
        ) {
            // The name is joined to the localized suffix, so a display named "Kitchen" reads
            // "Kitchen is connected". tr gets an English and a Chinese variant of each string.
            Text(
                device.name + tr(" is connected", "已连接"),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            Text(
                tr("You’re ready to send a little hello.", "可以发送问候了。"),
                color = secondaryInk,
                textAlign = TextAlign.Center,
            )
            // Clears paired first, so that state is already empty when startEditor runs with this
            // device and 0.
            MemoAction(tr("Write your first Memo", "写第一条 Memo")) {
                paired.value = null
                startEditor(device, 0)
            }
            // Only clears paired; unlike the primary action, it starts nothing.
            TextButton(
                onClick = { paired.value = null },
            ) { Text(tr("Back to Displays", "返回设备，")) }
        }
    }
}
