/*
 * The phone's account pieces: authorized runs a call with the session's token (a session the server
 * no longer accepts signs out), PhoneReaderState reads the shared holders for the header and the
 * settings rows, the avatar, setting and danger-button visuals, the name editor's strings and
 * counter, ProfileAvatarAction (removes the profile photo), PhoneAppAction (saves a room name or the display name
 * and refreshes the board) and the picked photo's normalisation, and the memo text sizes.
 */
package app.lorsaza.memo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.SharedPreferences
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.jallador.core.ApiException
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Runs block with the session's access token; a 401 for the same session signs the phone out. */
internal suspend fun <T> authorized(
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
    block: suspend (token: String) -> T,
): T {
    // With no session there is no token to send, so this fails at once with a 401 ApiException.
    // Because the throw comes before the try, block never runs and saveSession is not called.
    val current = session.value ?: throw ApiException("unauthorized", tr("Sign in again.", "请重新登录。"), 401)
    try {
        // current is captured before block runs. The token sent and the session compared after a
        // failure are therefore the same object, even if session.value changes while block is
        // suspended.
        return block(current.accessToken)
    } catch (e: ApiException) {
        // The equality check keeps a late 401 from signing out a newer session. If a new sign-in
        // replaced session.value while block was running, the failure belongs to the old token and
        // is only rethrown. Any other status is also only rethrown, and exceptions other than
        // ApiException are not caught here at all.
        if (e.status == 401 && session.value == current) {
            // Every holder authorized received is passed on, ending with null in the session slot.
            // This is why authorized, and every class that calls it, must carry the full set of
            // holders even though block uses none of them.
            saveSession(
                session, client, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices,
                devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos,
                firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId,
                invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets,
                pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor,
                boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial,
                checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction,
                draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen,
                signOutConfirm, error, null,
            )
            // The notice goes to homeNotice whichever screen the call came from. It is shown only
            // in this sign-out branch, after saveSession has returned.
            homeNotice.show(tr("Your session ended. Sign in again.", "登录已过期，请重新登录。"))
        }
        // The same exception is rethrown on every path, including after a sign-out. The caller's
        // own failure handling still runs, and block's result is never replaced by a default
        // value.
        throw e
    }
}

/** The header's and the settings rows' view of the phone's state. */
internal class PhoneReaderState(
    private val profileState: MutableState<PhoneProfile?>,
    private val sessionState: MutableState<MemoSession?>,
    private val providersState: MutableState<MemoProviders>,
    private val busyState: MutableState<Boolean>,
    private val profilePhotoState: MutableState<ByteArray?>,
    securityActionState: MutableState<MemoSecurityAction?>,
    accountDeletionOpenState: MutableState<Boolean>,
    draftNameState: MutableState<String>,
    nameEditorState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) {
    /**
     * Each property reads its holder on every access and keeps no copy. A read during composition
     * therefore sees the current value and recomposes when the holder changes.
     */
    val profile: PhoneProfile? get() = profileState.value
    val session: MemoSession? get() = sessionState.value
    val providers: MemoProviders get() = providersState.value
    val busy: Boolean get() = busyState.value
    /**
     * commercialOperations is read from the same providers holder as providers, so the two always
     * agree.
     */
    val commercialOperations: Boolean get() = providersState.value.commercialOperations
    val profilePhoto: ByteArray? get() = profilePhotoState.value
    /**
     * These four vars delegate to their MutableState through the getValue and setValue imports.
     * Assigning one writes straight into the shared holder, so every other screen holding it sees
     * the change. Their constructor parameters are not properties; only these delegates keep them.
     */
    var securityAction: MemoSecurityAction? by securityActionState
    var accountDeletionOpen: Boolean by accountDeletionOpenState
    var draftName: String by draftNameState
    var nameEditor: Boolean by nameEditorState

    /**
     * Through this reader the error can only be written, or cleared with null, and never read
     * back.
     */
    fun setError(value: String?) {
        errorState.value = value
    }
}

/** The profile photo in a circle, or a plain circle when there is none. */
@Composable
internal fun PhoneAvatar(bytes: ByteArray?, modifier: Modifier = Modifier, canEdit: Boolean = false) {
    // remember is keyed on bytes, and ByteArray equality is by reference. A new array decodes
    // again even when its content is unchanged, while the same array skips decoding. Bytes
    // BitmapFactory cannot decode give null, so the circle shows empty, just as when there is no
    // photo.
    val bitmap = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    // The caller's modifier comes first, then the fixed 56 dp size and the circular clip. canEdit
    // changes only the background colour, Ice when editable and Paper otherwise.
    Box(modifier.size(56.dp).clip(CircleShape).background(if (canEdit) Ice else Paper), contentAlignment = Alignment.Center) {
        // ContentScale.Crop fills the circle by trimming the longer side, so a non-square photo
        // shows no empty bands.
        if (bitmap != null) Image(bitmap, tr("Profile photo", "头像"), Modifier.size(56.dp), contentScale = ContentScale.Crop)
    }
}

/**
 * Draws an icon, a title and an optional second line in one row. The row takes clicks, with their
 * ripple, only when onClick is given; otherwise an empty Modifier is chained in and the row is
 * inert.
 */
@Composable
internal fun PhoneSettingRow(title: String, @DrawableRes icon: Int, value: String? = null, onClick: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription, so accessibility services announce the row by
        // its text alone.
        Icon(painterResource(icon), null, Modifier.size(20.dp), tint = SecondaryInk)
        // weight(1f) gives the text column all the width the icon leaves.
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink)
            // A null value drops the second line entirely instead of leaving an empty gap under
            // the title.
            value?.let { Text(it, color = SecondaryInk, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * A Material Button whose container uses the theme's error colour. onClick, enabled and the
 * content lambda pass straight through, so the caller supplies the label and decides when the
 * button is active.
 */
@Composable
internal fun PhoneDangerButton(onClick: () -> Unit, enabled: Boolean, content: @Composable RowScope.() -> Unit) {
    Button(onClick, enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error), content = content)
}

/** The name field's counter. */
@Composable
internal fun PhoneNameLabel(name: String) {
    // The count is String.length, which counts UTF-16 code units, shown against a fixed 160. This
    // only displays the number and does not cut the text: for example, a 12-character name shows
    // 12/160.
    Text("${name.length}/160")
}

/**
 * These are getters, not stored vals, so each read calls tr again instead of keeping the first
 * result.
 */
internal object Strings {
    val profileAvatar: String get() = tr("Change photo", "更换头像")
    val profileRemoveAvatar: String get() = tr("Remove photo", "移除头像")
    val profileName: String get() = tr("Name", "名称")
}

/** The memo text sizes in sp, smallest first; memo_text_size keeps the index. */
internal val phoneMemoSizes = listOf(16, 20, 24, 30)

/**
 * Index 0 maps to Small and 1 to Standard, which matches 20 sp in phoneMemoSizes. Index 3, and any
 * other value outside 0..2 including negatives, maps to Extra large, so even an out-of-range
 * stored index still gets a label.
 */
internal fun phoneMemoSizeName(index: Int): String = when (index) {
    0 -> tr("Small", "小")
    1 -> tr("Standard", "标准")
    2 -> tr("Large", "大")
    else -> tr("Extra large", "特大")
}

/** The picked photo as a JPEG of at most 512 pixels a side. */
internal suspend fun normalizedPhoneAvatar(activity: MainActivity, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    // This runs on Dispatchers.IO, as the withContext above sets. A null stream from
    // openInputStream fails checkNotNull with IllegalStateException. A stream that decodes to no
    // bitmap becomes a 400 ApiException carrying a message the user can read. use closes the
    // stream once decoding ends.
    val source = checkNotNull(activity.contentResolver.openInputStream(uri)).use(BitmapFactory::decodeStream)
        ?: throw ApiException("invalid_image", tr("This photo can't be used.", "无法使用这张照片。"), 400)
    // The scale is capped at 1, so small photos are never enlarged. For example, a 2048×1536 photo
    // gives 512/2048 = 0.25 and becomes 512×384, while a 400×300 photo keeps a scale of 1 and its
    // size.
    val scale = minOf(1f, 512f / maxOf(source.width, source.height))
    // maxOf(1, …) keeps each side at least one pixel, because createScaledBitmap rejects a zero
    // size. For example, a 4000×3 image gives a scale of 0.128, and 3 × 0.128 = 0.384, which toInt
    // would turn into 0.
    val scaled = Bitmap.createScaledBitmap(source, maxOf(1, (source.width * scale).toInt()), maxOf(1, (source.height * scale).toInt()), true)
    // The scaled bitmap is written as JPEG at quality 85, and the whole encoded output is returned
    // as the avatar bytes.
    ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}

/** Removes the profile photo. */
internal class ProfileAvatarAction(
    private val session: MutableState<MemoSession?>,
    private val scope: CoroutineScope,
    private val homeNotice: PhoneNoticeState,
    private val withdrawalStatus: PhoneNoticeState,
    private val accountNotice: PhoneNoticeState,
    private val client: MemoClient,
    private val activity: MainActivity,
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
    private val pairingRestore: MutableState<MemoDisplay?>,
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
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    // The block runs through phoneAppAct together with scope, busy and error. return@phoneAppAct
    // ends it early when no profile is loaded, so no request is sent.
    fun clear() = phoneAppAct(scope, busy, error) {
        // The account generation is read before any request. If it differs when the answer
        // arrives, the account changed in the meantime, and the answer is dropped instead of being
        // written into the new account's state.
        val generation = accountGeneration.longValue
        val current = profile.value ?: return@phoneAppAct
        // authorized hands the token to removeAvatar. On a 401 for this session it signs out and
        // rethrows, so the lines below never run and the photo stays as it was.
        val next = authorized(
            client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices,
            devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos,
            firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId,
            invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets,
            pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor,
            boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial,
            checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction,
            draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen,
            signOutConfirm, error,
        ) { removeAvatar(client, current, it) }
        // The profile, the cached photo bytes and the notice all change only in this
        // same-generation branch, so the avatar clears only when the server's answer applies to
        // the current account.
        if (generation == accountGeneration.longValue) {
            profile.value = next
            profilePhoto.value = null
            accountNotice.show(tr("Profile photo removed.", "头像已移除。"))
        }
    }
}

/**
 * Saves a draft: the room editor's save hands the device and its room name, which syncDevice saves;
 * the name editor's save hands neither, and the draft becomes the display name and closes the editor.
 */
internal class PhoneAppAction(
    private val client: MemoClient,
    private val device: MemoDisplay? = null,
    private val roomName: MutableState<String>? = null,
    private val session: MutableState<MemoSession?>,
    private val scope: CoroutineScope,
    private val homeNotice: PhoneNoticeState,
    private val withdrawalStatus: PhoneNoticeState,
    private val accountNotice: PhoneNoticeState,
    private val activity: MainActivity,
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
    private val pairingRestore: MutableState<MemoDisplay?>,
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
    private val error: MutableState<String?>,
    private val boardRequests: Mutex,
    private val withdrawalKey: String,
    private val prefs: SharedPreferences,
    private val pairInput: MutableState<String>,
    private val notifications: MutableState<Boolean>,
    private val soundReminders: MutableState<Boolean>,
    private val boardRevision: MutableLongState,
    private val providers: MutableState<MemoProviders>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The room path returns straight from syncDevice and skips the name save below. It needs
        // both device and roomName; if only one is given, the call falls through to the name path.
        if (device != null && roomName != null) return syncDevice(
            client, device, roomName, session, scope, homeNotice, withdrawalStatus, accountNotice,
            activity, accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes,
            headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError,
            loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom,
            remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets,
            pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto,
            nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration, providerPending,
            commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded,
            providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen,
            feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error, boardRequests,
            withdrawalKey, prefs, pairInput, notifications, soundReminders, boardRevision, providers,
        )
        // Captured before any request. Every later write of the result is checked against it, so a
        // save that finishes after an account switch changes nothing.
        val generation = accountGeneration.longValue
        // memoDisplayName must accept the draft. If it returns null, checkNotNull throws
        // IllegalStateException before any request is made, so the save must only be offered for a
        // name it accepts. The name actually sent is this returned value, not the raw draft.
        val name = checkNotNull(memoDisplayName(draftName.value))
        // A profile already loaded is reused. Otherwise it is fetched first, because the PUT needs
        // the current version.
        val current = profile.value ?: authorized(
            client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices,
            devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos,
            firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId,
            invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets,
            pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor,
            boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial,
            checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction,
            draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen,
            signOutConfirm, error,
        ) { fetchAccountProfile(client, it) }
        // This is a second, separate authorized call. A 401 here signs out on its own, even if the
        // profile fetch above succeeded.
        val next = authorized(
            client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices,
            devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos,
            firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId,
            invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets,
            pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor,
            boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial,
            checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction,
            draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen,
            signOutConfirm, error,
        ) { token ->
            try {
                client.call<PhoneProfile>("profile", "PUT", buildJsonObject {
                    put("displayName", name)
                    // expectedVersion lets the server refuse a save based on an older profile,
                    // which reaches the catch below as version_conflict.
                    put("expectedVersion", current.version)
                }, token)
            } catch (failure: ApiException) {
                // A version conflict reloads the profile, so the next try sends the current version.
                if (failure.code == "version_conflict" && generation == accountGeneration.longValue) {
                    // The reload uses the same token and is checked against the generation both
                    // before and after, so a reload that finishes after an account switch is
                    // discarded.
                    val reloaded = fetchAccountProfile(client, token)
                    if (generation == accountGeneration.longValue) profile.value = reloaded
                }
                // The conflict is still rethrown, so this attempt fails and the user has to save
                // again. Since its status is not expected to be 401, authorized only passes it on.
                throw failure
            }
        }
        // After an account switch the result is ignored. The profile and the editor stay as the
        // new account's state left them.
        if (generation != accountGeneration.longValue) return
        profile.value = next
        // The editor closes only after a save that succeeded for the same account. Any failure
        // above leaves it open with the draft intact.
        nameEditor.value = false
        // The board refreshes after the save; a failed refresh leaves the saved name standing.
        try {
            // phoneAppRefresh takes the holders in its own order, which differs from authorized's.
            // Each argument here must be matched by position against that signature, not copied
            // from the calls above.
            phoneAppRefresh(
                boardRequests, session, accountGeneration, client, activity, deviceLoadFailed, pendingBoardFilter,
                memoPageError, devicesLoaded, devices, withdrawalRevisions, withdrawalKey, prefs, claim, pairingRestore,
                paired, pairInput, error, pairDialog, notes, detailsId, reminderNotes, notifications, soundReminders,
                editorSession, photoViewer, chooseMemoTargets, boardFilter, boardRevision, headGroups, nextMemoCursor,
                loadedOlderMemos, firstMemoPageLoaded, loadingMoreMemos, providers, scope, homeNotice, withdrawalStatus,
                accountNotice, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt,
                withdrawTargetId, profile, profilePhoto, nameEditor, page, providerGeneration, providerPending,
                commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded,
                providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen,
                followOpen, accountDeletionOpen, signOutConfirm,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops. Every other refresh failure
            // is dropped silently, because by now the name is saved and the editor is closed.
            throw e
        } catch (_: Exception) {
        }
    }
}
