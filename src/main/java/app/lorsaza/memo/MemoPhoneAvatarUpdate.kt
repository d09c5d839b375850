/*
 * Uploads a newly picked profile photo for the signed-in account and updates the screen's profile
 * state. It starts from the loaded profile, or fetches it if none is loaded, then normalizes the
 * picked image and sends it as a Base64 data URL. The upload carries the current display name and
 * the profile version it was based on. Every server call goes through authorized, which receives
 * the whole set of screen state. A snapshot of accountGeneration guards both the conflict reload
 * and the final state writes, so a switch of account during the upload leaves the new account's
 * state untouched.
 */
package app.lorsaza.memo

import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jallador.core.ApiException
import kotlinx.coroutines.CoroutineScope

internal suspend fun updateAvatarPhoto(
    activity: MainActivity,
    uri: Uri,
    accountNotice: PhoneNoticeState,
    accountGeneration: MutableLongState,
    profile: MutableState<PhoneProfile?>,
    client: MemoClient,
    session: MutableState<MemoSession?>,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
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
) {
    // Taken before the first suspension point, so the later comparisons reveal whether the account
    // changed while this function was suspended.
    val generation = accountGeneration.value
    // Fetching the profile here gives the update a display name and version to send. Errors from
    // this fetch and from the normalization below are outside the try, so they propagate
    // unchanged.
    val current = profile.value ?: authorized(
        client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration,
        devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor,
        loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep,
        roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
        withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId,
        photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page,
        providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed,
        providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen,
        helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error,
    ) { fetchAccountProfile(client, it) }
    // These same bytes are both uploaded and stored in profilePhoto on success, so the local photo
    // matches what the server received.
    val normalized = normalizedPhoneAvatar(activity, uri)
    // NO_WRAP keeps line breaks out of the Base64 text, which must be one unbroken string inside a
    // data URL. Every 3 input bytes become 4 characters, so a 30,000-byte image adds 40,000
    // characters to the request.
    val dataUrl = "data:image/jpeg;base64," +
        Base64.encodeToString(normalized, Base64.NO_WRAP)
    val next = try {
        authorized(
            client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration,
            devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor,
            loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep,
            roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
            withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId,
            photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page,
            providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed,
            providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen,
            helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error,
        ) {
            // expectedVersion ties the write to the copy read above, and a mismatch on the server
            // comes back as the version_conflict error handled below.
            UpdateAvatarRequest(client, current, dataUrl)(it)
        }
    } catch (failure: ApiException) {
        // On a version conflict, reload the profile so the next attempt starts from the server's copy.
        if (failure.code == "version_conflict" && accountGeneration.value == generation) {
            // This only reloads the profile and does not repeat the upload, so the user must try
            // again, this time with the fresh version.
            val reloaded = authorized(
                client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration,
                devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor,
                loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep,
                roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
                withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId,
                photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page,
                providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed,
                providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen,
                helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error,
            ) { fetchAccountProfile(client, it) }
            if (accountGeneration.value == generation) profile.value = reloaded
        }
        // Rethrown in every case, including after a reload, so the caller still sees the failure.
        // Exceptions other than ApiException are not caught here.
        throw failure
    }
    // Results are dropped if the account changed while the upload was running.
    if (generation == accountGeneration.value) {
        // The returned profile replaces the old one, so its new version is the one the next edit
        // will send.
        profile.value = next
        profilePhoto.value = normalized
        // The notice text is given in two languages, and tr chooses between them.
        accountNotice.show(tr("Profile photo updated.", "头像已更新。"))
    }
}
