/*
 * Renders a profile editing section: an avatar with optional change and remove buttons, a
 * single-line name field bound to a shared draft, and any current error message. All state lives
 * in Compose state holders passed in from outside. Content reads their values during composition,
 * so any change to them recomposes the section. The only state written directly here is draftName;
 * picking a new avatar goes through the activity-result launcher, and removing one is handed to
 * ProfileAvatarAction. The busy flag disables every input together.
 */
package app.lorsaza.memo

import android.net.Uri
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds references to state holders owned by the caller rather than creating its own, so edits
 * made here and elsewhere stay in sync. Most of the holders are not read by Content itself and are
 * only passed through to ProfileAvatarAction.
 */
internal class PhoneProfileEditor(
    private val draftName: androidx.compose.runtime.MutableState<String>,
    private val profilePhoto: androidx.compose.runtime.MutableState<ByteArray?>,
    private val providers: androidx.compose.runtime.MutableState<MemoProviders>,
    private val avatar: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val client: MemoClient,
    private val activity: MainActivity,
    private val guideStep: androidx.compose.runtime.MutableIntState,
    private val timeZoneRoomId: androidx.compose.runtime.MutableState<String?>,
    private val homeNotice: PhoneNoticeState,
    private val withdrawalStatus: PhoneNoticeState,
    private val pairDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val page: androidx.compose.runtime.MutableIntState,
    private val providerPending: androidx.compose.runtime.MutableState<Boolean>,
    private val accountNotice: PhoneNoticeState,
    private val firstScreenOwner: androidx.compose.runtime.MutableState<String?>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val profile: androidx.compose.runtime.MutableState<PhoneProfile?>,
    private val accountGeneration: androidx.compose.runtime.MutableLongState,
    private val session: androidx.compose.runtime.MutableState<MemoSession?>,
    private val devices: androidx.compose.runtime.MutableState<List<MemoDisplay>>,
    private val devicesLoaded: androidx.compose.runtime.MutableState<Boolean>,
    private val deviceLoadFailed: androidx.compose.runtime.MutableState<Boolean>,
    private val notes: androidx.compose.runtime.MutableState<List<MemoNote>>,
    private val reminderNotes: androidx.compose.runtime.MutableState<List<MemoNote>>,
    private val headGroups: androidx.compose.runtime.MutableState<List<String>>,
    private val nextMemoCursor: androidx.compose.runtime.MutableState<String?>,
    private val loadedOlderMemos: androidx.compose.runtime.MutableState<Boolean>,
    private val firstMemoPageLoaded: androidx.compose.runtime.MutableState<Boolean>,
    private val memoPageError: androidx.compose.runtime.MutableState<String?>,
    private val loadingMoreMemos: androidx.compose.runtime.MutableState<Boolean>,
    private val claim: androidx.compose.runtime.MutableState<MemoClaim?>,
    private val paired: androidx.compose.runtime.MutableState<MemoDisplay?>,
    private val roomEditor: androidx.compose.runtime.MutableState<MemoDisplay?>,
    private val invitingRoom: androidx.compose.runtime.MutableState<MemoDisplay?>,
    private val remove: androidx.compose.runtime.MutableState<MemoNote?>,
    private val archive: androidx.compose.runtime.MutableState<MemoNote?>,
    private val archiveAttempt: androidx.compose.runtime.MutableState<MemoArchiveAttempt?>,
    private val withdrawTargetId: androidx.compose.runtime.MutableState<String?>,
    private val withdrawalRevisions: androidx.compose.runtime.MutableState<Map<String, Int>>,
    private val chooseMemoTargets: androidx.compose.runtime.MutableState<Boolean>,
    private val pairingRestore: androidx.compose.runtime.MutableState<MemoDisplay?>,
    private val editorSession: androidx.compose.runtime.MutableState<MemoEditorSession?>,
    private val detailsId: androidx.compose.runtime.MutableState<String?>,
    private val photoViewer: androidx.compose.runtime.MutableState<Boolean>,
    private val nameEditor: androidx.compose.runtime.MutableState<Boolean>,
    private val boardFilter: androidx.compose.runtime.MutableState<MemoBoardFilter>,
    private val pendingBoardFilter: androidx.compose.runtime.MutableState<MemoBoardFilter?>,
    private val providerGeneration: androidx.compose.runtime.MutableLongState,
    private val commercialInitial: androidx.compose.runtime.MutableState<MemoCommercialResult?>,
    private val checkingCachedSession: androidx.compose.runtime.MutableState<Boolean>,
    private val sessionCheckFailed: androidx.compose.runtime.MutableState<Boolean>,
    private val providerConfigLoaded: androidx.compose.runtime.MutableState<Boolean>,
    private val providerConfigFailed: androidx.compose.runtime.MutableState<Boolean>,
    private val securityAction: androidx.compose.runtime.MutableState<MemoSecurityAction?>,
    private val aboutOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val helpOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val feedbackOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val followOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val accountDeletionOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val signOutConfirm: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) {
    // Because each .value is read inside this function, Compose tracks those reads and recomposes
    // when busy, providers, profile, profilePhoto, draftName or error change.
    @Composable
    fun Content() {
// Stacks the avatar row, the name field and the error text with 8dp between them.
Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
    // The avatar is always shown, even when the action buttons below are hidden; photo may be
    // null.
    PhoneAvatar(bytes = profilePhoto.value)
    // Avatar actions are only offered when commercial operations are enabled.
    if (providers.value.commercialOperations) {
        Column {
            TextButton(
                onClick = { avatar.launch("image/*") },
                enabled = !busy.value,
            ) { Text(Strings.profileAvatar) }
            // Reads the profile state once, so the avatarPath check below uses a single value for
            // this composition pass.
            val profileSnapshot = profile.value
            // The remove button appears only when the profile exists and has an avatarPath. A null
            // profile or a null path hides it.
            if (profileSnapshot?.avatarPath != null) {
                // Each click builds a new ProfileAvatarAction with every shared state holder and
                // calls clear on it. The holders are passed as references, so the action works on
                // the same state this screen shows rather than on copies. It is also disabled
                // while busy.
                TextButton(
                    onClick = {
                        ProfileAvatarAction(
                            accountNotice = accountNotice, profile = profile, accountGeneration = accountGeneration,
                            client = client, session = session, scope = scope,
                            homeNotice = homeNotice, withdrawalStatus = withdrawalStatus, activity = activity, devices = devices,
                            devicesLoaded = devicesLoaded, deviceLoadFailed = deviceLoadFailed, notes = notes, reminderNotes = reminderNotes,
                            headGroups = headGroups, nextMemoCursor = nextMemoCursor, loadedOlderMemos = loadedOlderMemos,
                            firstMemoPageLoaded = firstMemoPageLoaded, memoPageError = memoPageError, loadingMoreMemos = loadingMoreMemos,
                            claim = claim, paired = paired, guideStep = guideStep, roomEditor = roomEditor,
                            timeZoneRoomId = timeZoneRoomId, invitingRoom = invitingRoom, remove = remove,
                            archive = archive, archiveAttempt = archiveAttempt, withdrawTargetId = withdrawTargetId, withdrawalRevisions = withdrawalRevisions,
                            chooseMemoTargets = chooseMemoTargets, pairDialog = pairDialog, pairingRestore = pairingRestore,
                            editorSession = editorSession, detailsId = detailsId, photoViewer = photoViewer,
                            profilePhoto = profilePhoto, nameEditor = nameEditor, boardFilter = boardFilter,
                            pendingBoardFilter = pendingBoardFilter,
                            page = page, providerGeneration = providerGeneration, providerPending = providerPending,
                            commercialInitial = commercialInitial, checkingCachedSession = checkingCachedSession,
                            sessionCheckFailed = sessionCheckFailed,
                            providerConfigLoaded = providerConfigLoaded, providerConfigFailed = providerConfigFailed,
                            securityAction = securityAction, draftName = draftName,
                            firstScreenOwner = firstScreenOwner, aboutOpen = aboutOpen, helpOpen = helpOpen,
                            feedbackOpen = feedbackOpen, followOpen = followOpen,
                            accountDeletionOpen = accountDeletionOpen, signOutConfirm = signOutConfirm,
                            error = error, busy = busy,
                        ).clear()
                    },
                    enabled = !busy.value,
                ) { Text(Strings.profileRemoveAvatar) }
            }
        }
    }
    }
    // Reads the draft once, so the validity check and the field's value agree within this
    // composition.
    val nameDraft = draftName.value
    // An empty draft is never marked as an error, whatever memoDisplayName would return for it. A
    // non-empty draft is marked only when memoDisplayName returns null. For example, "" gives
    // false; any non-empty text that memoDisplayName rejects gives true.
    val nameInvalid = nameDraft.isNotEmpty() && memoDisplayName(nameDraft) == null
    // An edit is dropped whole, not cut short. Pasting text that would make the field 161
    // characters long leaves the previous draft unchanged. The supporting text reads
    // draftName.value again, so it follows the stored draft, which is the same value the field
    // shows.
    OutlinedTextField(
        value = nameDraft,
        // Names longer than 160 characters are ignored.
        onValueChange = { input -> if (input.length <= 160) draftName.value = input },
        enabled = !busy.value,
        singleLine = true,
        label = { Text(Strings.profileName) },
        supportingText = { PhoneNameLabel(draftName.value) },
        isError = nameInvalid,
        modifier = Modifier.fillMaxWidth(),
    )

    // The message appears under the name field only while error holds a non-null string. Setting
    // it back to null removes the text on the next recomposition.
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
