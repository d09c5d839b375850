/*
 * Renders one device's room-name section as a composable function object whose state all comes
 * from the caller as MutableState holders. Invoking it draws a scrollable column with the selected
 * room name, the device time zone, a set of room-name choices and any current error. Choosing a
 * name writes to roomName and clears error, so the next recomposition shows the new title and
 * drops the old message. Delete handling goes to a PhoneAppRoomNameActions built from the session,
 * account and screen holders, so it can read and change the state the rest of the phone screens
 * share.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds references to state owned elsewhere rather than its own copies, so every write here shows
 * up for any other composable that reads the same holders. Only roomName, error, session and busy
 * are read or written directly; the rest are passed on to the delete handler.
 */
private class PhoneAppBody(
    private val device: MemoDisplay,
    private val prefs: SharedPreferences?,
    private val client: MemoClient,
    private val activity: MainActivity,
    private val loginStep: MutableIntState,
    private val email: MutableState<String>,
    private val firstScreenOwner: MutableState<String?>,
    private val roomName: MutableState<String>,
    private val session: MutableState<MemoSession?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val accountGeneration: MutableLongState,
    private val devices: MutableState<List<MemoDisplay>>,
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
    private val roomEditor: MutableState<MemoDisplay?>,
    private val invitingRoom: MutableState<MemoDisplay?>,
    private val pairDialog: MutableState<Boolean>,
    private val draftJournal: MutableState<MemoDraftJournal?>,
    private val draftLoadedFor: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>,
    private val discardDraft: MutableState<Boolean>,
    private val detailsId: MutableState<String?>,
    private val photoViewer: MutableState<Boolean>,
    private val profile: MutableState<PhoneProfile?>,
    private val nameEditor: MutableState<Boolean>,
    private val filteredDisplay: MutableState<String?>,
    private val page: MutableIntState,
    private val otp: MutableState<String>,
    private val draftName: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            // Caps the height at 350 dp and scrolls within it, so a long list of choices stays
            // inside that space with 10 dp between items.
            Column(
                Modifier
                    .heightIn(max = 350.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Reads roomName once, so the title and the choices' selected value come from the
                // same read during this composition.
                val selectedRoom = roomName.value
                Text(selectedRoom, style = MaterialTheme.typography.titleMedium)
                Text(device.timeZone, color = secondaryInk)
                // prefs must be non-null by the time this runs, because the !! throws a
                // NullPointerException otherwise. The token is null when there is no session, and
                // the choices are disabled while busy is true.
                MemoRoomNameChoices(
                    client,
                    prefs!!,
                    selectedRoom,
                    onSelect = {
                        roomName.value = it
                        error.value = null
                    },
                    token = session.value?.accessToken,
                    previewUpload = true,
                    testPrefix = "room-name-presets",
                    onDelete = PhoneAppRoomNameActions(
                        client,
                        session,
                        activity,
                        accountGeneration,
                        devices,
                        notes,
                        reminderNotes,
                        headGroups,
                        nextMemoCursor,
                        loadedOlderMemos,
                        firstMemoPageLoaded,
                        memoPageError,
                        loadingMoreMemos,
                        claim,
                        paired,
                        roomEditor,
                        invitingRoom,
                        pairDialog,
                        draftJournal,
                        draftLoadedFor,
                        editorOpen,
                        discardDraft,
                        detailsId,
                        photoViewer,
                        profile,
                        nameEditor,
                        filteredDisplay,
                        page,
                        loginStep,
                        email,
                        otp,
                        draftName,
                        firstScreenOwner,
                    ),
                    enabled = !busy.value,
                )
                // Shows the error only while it is non-null, and picking a room name resets it to
                // null.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
    }
}
