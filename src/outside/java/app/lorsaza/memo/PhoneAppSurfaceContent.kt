/*
 * Renders a phone card that shows the current memo draft as an image with a button beneath it. All
 * app state arrives as hoisted holders from the caller. The composable reads only the session, to
 * get an account id, and writes only the photo-viewer flag. Every other holder is forwarded
 * untouched to phoneSessionAction, whose result becomes the image's openViewer callback.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The caller owns every holder, so writes made here or inside the forwarded action are seen
 * wherever the same holder is read.
 */
@Composable
fun PhoneAppSurfaceContent(
    draft: Editor,
    client: MemoClient,
    activity: MainActivity,
    loginStep: MutableIntState,
    email: MutableState<String>,
    firstScreenOwner: MutableState<String>,
    sessionState: MutableState<MemoSession?>,
    accountGeneration: MutableLongState,
    devices: MutableState<List<MemoDisplay>>,
    notes: MutableState<List<MemoNote>>,
    reminderNotes: MutableState<List<MemoNote>>,
    headGroups: MutableState<List<String>>,
    nextMemoCursor: MutableState<String?>,
    loadedOlderMemos: MutableState<Boolean>,
    firstMemoPageLoaded: MutableState<Boolean>,
    memoPageError: MutableState<String>,
    loadingMoreMemos: MutableState<Boolean>,
    claim: MutableState<MemoClaim>,
    paired: MutableState<MemoDisplay?>,
    roomEditor: MutableState<MemoDisplay?>,
    invitingRoom: MutableState<MemoDisplay?>,
    pairDialog: MutableState<Boolean>,
    draftJournal: MutableState<MemoDraftJournal>,
    draftLoadedFor: MutableState<String>,
    editorOpen: MutableState<Boolean>,
    discardDraft: MutableState<Boolean>,
    detailsId: MutableState<String?>,
    photoViewer: MutableState<Boolean>,
    profile: MutableState<PhoneProfile>,
    nameEditor: MutableState<Boolean>,
    filteredDisplay: MutableState<String?>,
    page: MutableIntState,
    otp: MutableState<String>,
    draftName: MutableState<String>,
) {
    Surface(shape = memoCorner, color = paper) {
        // Children stack from the top and are centred horizontally inside 12 dp of padding, so the
        // button sits directly under the image.
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // accountId is null whenever there is no session or the session has no user, so
                // the image must cope with a missing account. Its height is clamped between 180
                // and 405 dp.
                PhoneMemoImage(
                    draft = draft,
                    accountId = sessionState.value?.user?.id,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp, max = 405.dp),
                    // Rebuilt only when one of these keys changes.
                    openViewer = remember(client, activity, loginStep, email, firstScreenOwner) {
                        // The remember keys are the holder objects, not their values. Writing a
                        // new email therefore does not rebuild this, and a different sessionState
                        // holder passed in would stay captured in the old action. Arguments are
                        // positional, so their order must match phoneSessionAction's parameter
                        // list.
                        phoneSessionAction(
                            client, sessionState, activity, accountGeneration, devices, notes, reminderNotes,
                            headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError,
                            loadingMoreMemos, claim, paired, roomEditor, invitingRoom, pairDialog, draftJournal,
                            draftLoadedFor, editorOpen, discardDraft, detailsId, photoViewer, profile, nameEditor,
                            filteredDisplay, page, loginStep, email, otp, draftName, firstScreenOwner,
                        )
                    },
                )
                // Tapping only sets photoViewer to true.
                TextButton(onClick = { photoViewer.value = true }) { Text("查看原图") }
            }
        }
}
