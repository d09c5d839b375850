/*
 * Draws the pairing part of the phone sign-in screen: a heading, a code field, a hint, a connect
 * button and any error text. The heading changes when pairingRestore holds a screen to reconnect.
 * Typing rewrites pairInput to at most eight digits and clears error. Pressing the button turns
 * the code into a value with pairingCode, then passes it to connect together with every state
 * holder the class was built with. Only pairInput, pairingRestore, busy and error are read here;
 * the rest pass through so connect can update screen-wide state.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Holds references to state owned by the caller and never creates state of its own, so every write
 * here is seen by every composable that shares the same holders. Each constructor argument is
 * forwarded unchanged, so the argument order at construction must match the parameter order of
 * connect in onConnect.
 */
internal class PhonePairingAreaContent(
    private val pairInput: MutableState<String>,
    private val pairingRestore: MutableState<MemoDisplay?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val activity: MainActivity,
    private val scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val camera: ManagedActivityResultLauncher<String, Boolean>,
    private val providers: MutableState<MemoProviders>,
    private val client: MemoClient,
    private val session: MutableState<MemoSession?>,
    private val scope: CoroutineScope,
    private val homeNotice: PhoneNoticeState,
    private val withdrawalStatus: PhoneNoticeState,
    private val accountNotice: PhoneNoticeState,
    private val accountGeneration: MutableLongState,
    private val devices: MutableState<List<MemoDisplay>>,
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
    private val claim: MutableState<MemoClaim?>,
    private val paired: MutableState<MemoDisplay?>,
    private val guideStep: MutableIntState,
    private val roomEditor: MutableState<MemoDisplay?>,
    private val timeZoneRoomId: MutableState<String?>,
    private val invitingRoom: MutableState<MemoDisplay?>,
    private val remove: MutableState<MemoNote?>,
    private val archive: MutableState<MemoNote?>,
    private val archiveAttempt: MutableState<MemoArchiveAttempt?>,
    private val withdrawTargetId: MutableState<String?>,
    private val withdrawalRevisions: MutableState<Map<String, Int>>,
    private val chooseMemoTargets: MutableState<Boolean>,
    private val pairDialog: MutableState<Boolean>,
    private val editorSession: MutableState<MemoEditorSession?>,
    private val detailsId: MutableState<String?>,
    private val photoViewer: MutableState<Boolean>,
    private val profile: MutableState<PhoneProfile?>,
    private val profilePhoto: MutableState<ByteArray?>,
    private val nameEditor: MutableState<Boolean>,
    private val boardFilter: MutableState<MemoBoardFilter>,
    private val pendingBoardFilter: MutableState<MemoBoardFilter?>,
    private val page: MutableIntState,
    private val providerGeneration: MutableLongState,
    private val providerPending: MutableState<Boolean>,
    private val commercialInitial: MutableState<MemoCommercialResult?>,
    private val checkingCachedSession: MutableState<Boolean>,
    private val sessionCheckFailed: MutableState<Boolean>,
    private val providerConfigLoaded: MutableState<Boolean>,
    private val providerConfigFailed: MutableState<Boolean>,
    private val securityAction: MutableState<MemoSecurityAction?>,
    private val draftName: MutableState<String>,
    private val firstScreenOwner: MutableState<String?>,
    private val aboutOpen: MutableState<Boolean>,
    private val helpOpen: MutableState<Boolean>,
    private val feedbackOpen: MutableState<Boolean>,
    private val followOpen: MutableState<Boolean>,
    private val accountDeletionOpen: MutableState<Boolean>,
    private val signOutConfirm: MutableState<Boolean>,
    private val boardRequests: Mutex,
    private val withdrawalKey: String,
    private val prefs: SharedPreferences,
    private val notifications: MutableState<Boolean>,
    private val soundReminders: MutableState<Boolean>,
    private val boardRevision: MutableLongState
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Read once per composition, so the heading and the hint under the field always agree on
        // whether this is a fresh pairing or a reconnect.
        val pairing = pairingRestore.value
        if (pairing == null) {
            PhoneAuthHeading(tr("Connect a screen", "连接屏幕"), fontSize = 26.sp)
        } else {
            // The display's name fills the placeholder, so a screen named Kitchen gives the
            // heading "Reconnect Kitchen" and the subtitle asks for the code shown on that screen.
            PhoneAuthHeading(tr("Reconnect %s", "重新连接 %s").format(pairing.name), tr(
                "Use the pairing code shown on the screen you want to reconnect.",
                "使用需要重新连接的屏幕上显示的配对码。"
            ), fontSize = 26.sp)
        }
        Text(tr("Enter or scan a pairing code", "输入或扫描配对码"), color = Ink, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        // Keep only digits and cap the code at eight of them
        val onPairInput: (String) -> Unit = remember(pairInput) {
            { value ->
                pairInput.value = value.mapNotNull { it.digitToIntOrNull()?.toString() }.joinToString("").take(8)
                // Any edit clears a stale error message. The filter keeps only characters that
                // digitToIntOrNull accepts, turns each one into its plain ASCII digit, and then
                // cuts the result to eight. For example, pasting "12-34 5678 9" stores "12345678".
                // Because the lambda is remembered with the state object as its key, it stays the
                // same across recompositions.
                error.value = null
            }
        }
        // The field is disabled while busy is true, and the scan icon is passed the same flag, so
        // neither typing nor scanning can change the code while a request is running.
        TextField(
            value = pairInput.value,
            onValueChange = onPairInput,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .shadow(2.dp, RoundedCornerShape(14.dp))
                .semantics { contentDescription = tr("Pairing code", "配对码") },
            enabled = !busy.value,
            textStyle = MaterialTheme.typography.titleMedium.copy(color = Ink, textAlign = TextAlign.Center),
            placeholder = { Text(tr("Pairing code", "配对码"), color = Ink) },
            leadingIcon = { Icon(Icons.Outlined.KeyboardAlt, contentDescription = null) },
            trailingIcon = { PhoneScanButton(activity, scanner, camera, busy).Content() },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Paper,
                unfocusedContainerColor = Paper,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
        // The hint about screen codes and family invites appears only for a fresh pairing. A
        // reconnect already explains itself in the heading's subtitle.
        if (pairing == null) Text(tr("Use the code from your screen or a family invite.", "输入屏幕上的配对码或家人发送的邀请码。"), color = SecondaryInk, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        // The lambda is remembered with only pairInput as its key. It still reaches the other
        // properties through this object, and it reads pairInput.value at click time, not when the
        // lambda is built.
        val onConnect: () -> Unit = remember(pairInput) {
            {
                // The raw text is parsed first, so connect receives the parsed code and never the
                // text field's string.
                val codeToConnect = pairingCode(pairInput.value)
                // When pairingCode returns null, the click does nothing: busy and error stay as
                // they are.
                if (codeToConnect != null) {
                    // Every state holder is handed over, with error, pairInput and busy placed
                    // near the end. This lets connect reset or fill the board, device, memo,
                    // dialog and settings state in one call, and lets it report failures through
                    // error.
                    connect(pairingRestore,providers,client,session,scope,homeNotice,withdrawalStatus,accountNotice,activity,accountGeneration,devices,devicesLoaded,deviceLoadFailed,notes,reminderNotes,headGroups,nextMemoCursor,loadedOlderMemos,firstMemoPageLoaded,memoPageError,loadingMoreMemos,claim,paired,guideStep,roomEditor,timeZoneRoomId,invitingRoom,remove,archive,archiveAttempt,withdrawTargetId,withdrawalRevisions,chooseMemoTargets,pairDialog,editorSession,detailsId,photoViewer,profile,profilePhoto,nameEditor,boardFilter,pendingBoardFilter,page,providerGeneration,providerPending,commercialInitial,checkingCachedSession,sessionCheckFailed,providerConfigLoaded,providerConfigFailed,securityAction,draftName,firstScreenOwner,aboutOpen,helpOpen,feedbackOpen,followOpen,accountDeletionOpen,signOutConfirm,error,boardRequests,withdrawalKey,prefs,pairInput,notifications,soundReminders,boardRevision,busy,codeToConnect)
                }
            }
        }
        // The button is enabled only when nothing is busy and the field holds exactly eight
        // digits. Since input is capped at eight, a length of 8 means the code is complete: seven
        // digits keep the button disabled.
        MemoAction(tr("Connect screen", "连接屏幕"), !busy.value && pairInput.value.length == 8, onConnect)
        // Any error is shown under the button in the theme's error color. It disappears as soon as
        // the user edits the code, because onPairInput sets error back to null.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
    }
}
