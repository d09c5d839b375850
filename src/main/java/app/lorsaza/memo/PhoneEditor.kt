/*
 * The memo editor's state: a draft opened for a screen or from a sent memo, its edits, the way
 * back, sending it (a new memo to memos, a change to the memo or its group with the version it was
 * read at) and the ways out of a version conflict.
 */
package app.lorsaza.memo

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jallador.core.ApiException
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// A new memo starts now and runs for a day on the screen's clock; a sent memo opens as it stands,
// with every screen of its group.
internal fun startEditor(
    devices: MutableState<List<MemoDisplay>>,
    editorSession: MutableState<MemoEditorSession?>,
    photoViewer: MutableState<Boolean>,
    error: MutableState<String?>,
    target: MemoDisplay?,
    note: MemoNote? = null,
    group: List<MemoNote> = listOfNotNull(note),
) {
    // The editor opens on the given screen, or else on the account's first screen. With no screens
    // at all it returns here, and nothing opens: the session, the photo viewer and the error are
    // all left as they were.
    val display = target ?: devices.value.firstOrNull() ?: return
    // Seconds and nanoseconds are zeroed, so toString prints the time as hours and minutes only. A
    // clock reading of 09:41:37.5 becomes 09:41 in both schedule strings.
    val start = LocalDateTime.now(ZoneId.of(display.timeZone)).truncatedTo(ChronoUnit.MINUTES)
    // A fresh MemoEditorSession is built around the draft only, so any earlier pending submission
    // or conflict flag is gone. sharedRoom comes from the role on the display picked above, not
    // from the note's own screen.
    editorSession.value = MemoEditorSession(
        note?.let {
            // A sent memo keeps its id and version, so phoneAppSubmitDraft later posts a change
            // rather than a new memo. Its displayIds list every note in the group: a group of
            // three notes gives three screens. usesServerMemoOptions is set only on this branch.
            Editor(
                id = it.id, version = it.version, displayId = it.displayId, schedule = it.schedule, type = it.type,
                text = it.text, theme = it.theme, appearance = it.appearance, imageHash = it.imageHash,
                groupId = it.groupId, displayIds = group.map(MemoNote::displayId), important = it.important,
                askConfirmation = it.askConfirmation, hideOnConfirmation = it.hideOnConfirmation,
                usesServerMemoOptions = true, sharedRoom = display.role == "editor",
            )
        } ?: Editor(
            displayId = display.id,
            schedule = MemoSchedule(start.toString(), start.plusDays(1).toString(), timeZone = display.timeZone),
            sharedRoom = display.role == "editor",
        ),
    )
    // A photo viewer left open on the previous draft would otherwise cover the new one, and
    // backFromEditor would close the viewer before leaving the editor.
    photoViewer.value = false
    error.value = null
}

// The open draft, while an account is signed in, nothing is being sent, and its screens are
// still among the account's screens.
internal fun activeEditor(
    editorSession: MutableState<MemoEditorSession?>,
    session: MutableState<MemoSession?>,
    devicesLoaded: MutableState<Boolean>,
    devices: MutableState<List<MemoDisplay>>,
): Editor? {
    // There is no draft without a signed-in session. While the session is marked submitted there
    // is none either, which is how edits are blocked during a send.
    val current = editorSession.value?.takeIf { session.value != null && !it.submitted } ?: return null
    // Before the screens have loaded, the draft is taken on trust. After loading, every one of its
    // displayIds must match a loaded screen, so a single removed screen hides the whole draft. An
    // empty displayIds passes, since all() on an empty list is true.
    return current.draft.takeIf { draft ->
        !devicesLoaded.value || draft.displayIds.all { id -> devices.value.any { it.id == id } }
    }
}

// Replaces the open draft; the memo's type follows from its text and photo.
internal fun phoneAppEdit(
    editorSession: MutableState<MemoEditorSession?>,
    session: MutableState<MemoSession?>,
    devicesLoaded: MutableState<Boolean>,
    devices: MutableState<List<MemoDisplay>>,
    error: MutableState<String?>,
    draft: Editor,
) {
    // Without an editor session there is nothing to copy the draft into, so the edit is dropped.
    val current = editorSession.value ?: return
    // An edit is applied only when it belongs to the draft that activeEditor would show now. Edits
    // that arrive during a send, after the session has closed, or for another draft's id are
    // dropped.
    if (activeEditor(editorSession, session, devicesLoaded, devices)?.id != draft.id) return
    // A photo counts whether it was just picked (image) or already stored on the server
    // (imageHash).
    val photo = draft.image != null || draft.imageHash != null
    // No photo gives "text", whatever the text is. A photo with blank text gives "image". A photo
    // with text gives "mixed": a stored imageHash with the text "Hi" is mixed. Whatever type the
    // caller set on the draft is overridden.
    val type = if (!photo) "text" else if (draft.text.isBlank()) "image" else "mixed"
    // The rest of the session, such as pending or the version conflict flag, is kept; only the
    // draft changes.
    editorSession.value = current.copy(draft = draft.copy(type = type))
    // A successful edit clears any error shown from an earlier send or action.
    error.value = null
}

/**
 * Back works in two steps: if the photo viewer is open, the first press only closes it, and the
 * next press leaves the editor.
 */
internal fun backFromEditor(
    editorSession: MutableState<MemoEditorSession?>,
    session: MutableState<MemoSession?>,
    devicesLoaded: MutableState<Boolean>,
    devices: MutableState<List<MemoDisplay>>,
    photoViewer: MutableState<Boolean>,
    detailsId: MutableState<String?>,
    page: MutableIntState,
    error: MutableState<String?>,
) {
    // While the viewer is open, the draft and the session are left untouched.
    if (photoViewer.value) {
        photoViewer.value = false
        return
    }
    // The draft must be read before the session is cleared on the next line, because activeEditor
    // reads that session. Reading it after would always give null.
    val draft = activeEditor(editorSession, session, devicesLoaded, devices)
    // The draft is dropped outright; any unsent edits are not kept anywhere.
    editorSession.value = null
    // No error from the draft is carried onto the page the user returns to.
    error.value = null
    // Leaving a sent memo's changes goes back to its details on the board.
    if (draft != null && draft.version > 0) detailsId.value = draft.id
    // Both ways out, to the details or not, land on page 1.
    page.intValue = 1
}

/**
 * The whole photo is read into memory, and use closes the stream. If the resolver gives no stream,
 * error throws an IllegalStateException with "Photo unavailable".
 */
internal fun photoBytes(activity: MainActivity, uri: Uri): ByteArray =
    activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Photo unavailable")

// Sends the frozen submission. A server's refusal lets the draft be changed and sent again; a lost
// connection keeps the same submission (and request id) for the next try.
internal suspend fun phoneAppSubmitDraft(
    accountGeneration: MutableLongState,
    editorSession: MutableState<MemoEditorSession?>,
    session: MutableState<MemoSession?>,
    devicesLoaded: MutableState<Boolean>,
    devices: MutableState<List<MemoDisplay>>,
    uploadingPhoto: MutableState<Boolean>,
    client: MemoClient,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    activity: MainActivity,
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
    providers: MutableState<MemoProviders>,
    boardRevision: MutableLongState,
    submitted: MemoEditorSession,
) {
    // Without a token the send returns quietly, and the editor session is not replaced.
    val token = session.value?.accessToken ?: return
    // The account generation is captured before any network wait. Each later step compares against
    // it, so a reply that arrives after a sign-out or an account switch never touches the new
    // account's state.
    val generation = accountGeneration.longValue
    // A session with no pending submission has nothing to send.
    val submission = submitted.pending ?: return
    val draft = submitted.draft
    // The frozen session goes in before any network call, so activeEditor yields nothing and edits
    // are blocked until the send ends.
    editorSession.value = submitted
    // Version 0 means the memo has never been sent, so it posts to "memos". A submission carrying
    // a groupId posts to the group, as with version 3 and groupId "g1" giving "memo-groups/g1".
    // Otherwise the post goes to the single memo. The group is read from the submission, not from
    // the draft.
    val path = when {
        draft.version == 0 -> "memos"
        submission.groupId != null -> "memo-groups/${submission.groupId}"
        else -> "memos/${draft.id}"
    }
    // Only ApiException and IOException restore the draft below. Other failures propagate with the
    // session still frozen.
    try {
        // A private photo is uploaded first, under the draft's upload id, and the submission names it.
        val body = submission.photoUploadOrigin?.let { origin ->
            val image = draft.image ?: return@let null
            // The flag is up only for the upload itself; the memo post that follows is not covered
            // by it.
            uploadingPhoto.value = true
            // The finally block lowers the flag whether the upload returns or throws.
            try {
                // The upload is tied to the draft's photoUploadId. That id is kept on a lost
                // connection and carried over by Restore attachment.
                val uploaded = client.prepareMemoPhoto(image, draft.photoUploadId, session.value?.user?.id.orEmpty(), origin, token)
                // Adding to a map replaces any imageUploadId already in the body. With no picked
                // image, the let above yields null and the plain body is sent instead.
                JsonObject(submission.body + ("imageUploadId" to JsonPrimitive(uploaded)))
            } finally {
                uploadingPhoto.value = false
            }
        } ?: submission.body
        // The returned notes are not used; the board is told to change by the revision bump below.
        client.call<List<MemoNote>>(path, "POST", body, token)
        // If the account changed during the send, the result belongs to the old account, so
        // nothing here is cleared or announced.
        if (generation != accountGeneration.longValue) return
        // Clearing the session closes the editor. Any later activeEditor call gives null until
        // startEditor runs again.
        editorSession.value = null
        // Raising the revision is the only sign sent to the board that memos changed.
        boardRevision.longValue += 1
        homeNotice.show(tr("Memo sent.", "Memo 已发送。"))
        // After a send the phone lands on page 1, the same page backFromEditor leaves to.
        page.intValue = 1
    } catch (e: ApiException) {
        // A refusal reaches the session only while the same account is signed in.
        if (generation == accountGeneration.longValue) {
            // pending is cleared, so the refused body cannot be resent as it stands; the user must
            // edit and submit again. The conflict flag is set only for the code
            // "version_conflict", and it is the cue for recoverConflict.
            editorSession.value = submitted.copy(submitted = false, pending = null, versionConflict = e.code == "version_conflict")
        }
        // Rethrowing lets the caller report the refusal; the state above has already been set.
        throw e
    } catch (e: java.io.IOException) {
        // pending is kept, so the next try sends the same body and request id, and only the frozen
        // flag is lifted.
        if (generation == accountGeneration.longValue) editorSession.value = submitted.copy(submitted = false)
        throw e
    }
}

// Save a copy turns the local edits into a new memo for the same screens; Reload opens the memo as
// it now stands, and Restore attachment does so keeping the photo picked here.
internal fun recoverConflict(
    accountGeneration: MutableLongState,
    editorSession: MutableState<MemoEditorSession?>,
    session: MutableState<MemoSession?>,
    devicesLoaded: MutableState<Boolean>,
    devices: MutableState<List<MemoDisplay>>,
    client: MemoClient,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    activity: MainActivity,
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
    busy: MutableState<Boolean>,
    preserveDraft: Boolean,
    replacePhoto: Boolean = true,
) {
    // With no open session there is no draft to recover, so nothing happens.
    val draft = editorSession.value?.draft ?: return
    // Save a copy runs locally, with no network call and no busy flag.
    if (preserveDraft) {
        // The fresh session carries only the draft, which drops pending and the conflict flag. New
        // ids and version 0 make the next send post to "memos" as a new memo. The screens and the
        // locally picked image are kept. Clearing imageHash means a photo that only the server
        // holds is not part of the copy.
        editorSession.value = MemoEditorSession(
            draft.copy(id = UUID.randomUUID().toString(), requestId = UUID.randomUUID().toString(), version = 0, groupId = null, imageHash = null),
        )
        return
    }
    // The generation is captured before the fetches, so a reload that finishes under another
    // account is thrown away.
    val generation = accountGeneration.longValue
    // The reload runs inside phoneAppAct, with the busy and error states, unlike Save a copy.
    phoneAppAct(scope, busy, error) {
        // Without a token the reload stops, and the conflicted draft stays open.
        val token = session.value?.accessToken ?: return@phoneAppAct
        // The memo is fetched again by the draft's id, to get its current version and contents.
        val latest = client.call<MemoNote>("memos/${draft.id}", token = token)
        // A grouped memo opens with every target note of its group, so startEditor rebuilds
        // displayIds from all of them; an ungrouped memo opens with itself alone.
        val group = latest.groupId?.let { client.fetchMemoGroup(it, token).targets } ?: listOf(latest)
        // This check comes after both fetches and before any state change.
        if (generation != accountGeneration.longValue) return@phoneAppAct
        // The screen is looked up by the latest memo's displayId. If that screen is not loaded,
        // startEditor falls back to the first screen, and with no screens it opens nothing,
        // leaving the conflicted session in place.
        startEditor(devices, editorSession, photoViewer, error, devices.value.firstOrNull { it.id == latest.displayId }, latest, group)
        // Restore attachment puts back the image and upload id picked on this phone over the
        // reloaded memo. Clearing imageHash lets the local photo stand in for the stored one. The
        // type follows the same rule as phoneAppEdit with a photo present: blank text gives
        // "image", anything else "mixed".
        if (!replacePhoto) editorSession.value = editorSession.value?.let {
            it.copy(draft = it.draft.copy(image = draft.image, photoUploadId = draft.photoUploadId, imageHash = null, type = if (it.draft.text.isBlank()) "image" else "mixed"))
        }
    }
}

/**
 * Section headings in the editor share one look: semi-bold titleSmall in Ink.
 */
@Composable
internal fun PhoneSectionLabel(text: String) {
    Text(text, color = Ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
}

// A schedule value that opens its picker (a date) or its menu (the repeat choice) when tapped.
@Composable
internal fun MemoScheduleField(label: String, value: String, date: Boolean = true, onClick: () -> Unit) {
    // The role tells accessibility services whether a tap opens a picker (Button) or a menu
    // (DropdownList). Because padding comes after clickable, the padded strip is part of the tap
    // target.
    Row(
        Modifier.fillMaxWidth().clickable(role = if (date) Role.Button else Role.DropdownList, onClick = onClick).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // SpaceBetween puts the label at the start of the row and the value at the end.
        Text(label, color = SecondaryInk)
        Text(value, color = Ink)
    }
}

/**
 * Only the checkbox takes taps; the label beside it is plain text.
 */
@Composable
internal fun ReminderOption(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Changes go straight to onChange. While enabled is false, the checkbox ignores taps and
        // still shows checked.
        Checkbox(checked, onChange, enabled = enabled)
        Text(label, color = Ink)
    }
}
