/*
 * Small pieces of the phone board: titles, the filter glyph, room chips, status line, the memo
 * menu, the art slot and the thumbnail that loads through the client's photo path.
 */
package app.lorsaza.memo

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PhoneTitle(title: String, modifier: Modifier = Modifier) {
    Text(title, modifier, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

internal enum class MemoSymbol(val icon: Int) { Filter(R.drawable.memo_proto_tune) }

@Composable
internal fun MemoGlyph(symbol: MemoSymbol, description: String?) {
    Icon(painterResource(symbol.icon), description, Modifier.size(22.dp), tint = Ink)
}

@Composable
internal fun RoomNameChips(names: List<String>) {
    names.forEach { name ->
        Surface(shape = RoundedCornerShape(8.dp), color = Ice) {
            Text(name, Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Ink, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun PhoneStatus(online: Boolean, label: String, modifier: Modifier = Modifier) {
    androidx.compose.foundation.layout.Row(modifier, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(if (online) BrandBlue else SecondaryInk, CircleShape))
        Text(label, Modifier.padding(start = 6.dp), color = SecondaryInk, fontSize = 13.sp)
    }
}

@Composable
internal fun MenuIcon() {
    Icon(painterResource(R.drawable.memo_proto_chevron), tr("More", "更多"), tint = Ink)
}

@Composable
internal fun PhoneBoardMenuItems(
    show: (MemoNote) -> Unit,
    note: MemoNote,
    editable: Boolean,
    edit: (MemoNote) -> Unit,
    withdraw: (MemoNote) -> Unit,
    archive: (MemoNote) -> Unit,
    menu: MutableState<Boolean>,
) {
    DropdownMenuItem({ Text(tr("Details", "详情")) }, CloseMenuAndShowAction(show, note, menu))
    if (editable) DropdownMenuItem({ Text(tr("Edit", "编辑")) }, CloseMenuAndRunAction(edit, note, menu))
    DropdownMenuItem({ Text(tr("Withdraw", "撤回")) }, CloseMenuAndRunAction(withdraw, note, menu))
    DropdownMenuItem({ Text(tr("Archive", "归档")) }, CloseMenuAndRunAction(archive, note, menu))
}

@Composable
internal fun DisplayItemLabel(display: MemoDisplay): String = display.name.ifEmpty { display.location }

// Shows the cached thumbnail at once, else loads it through fetchImage; a failed load leaves the
// plain slot.
@Composable
internal fun PhoneBoardMemoImage(
    note: MemoNote,
    ownerId: String,
    modifier: Modifier,
    fetchImage: suspend (MemoNote, Int) -> Bitmap?,
    imageLoader: (MemoNote, Int) -> Bitmap?,
) {
    val bitmap by produceState(imageLoader(note, 256), note.id, note.imageHash, ownerId) {
        value = imageLoader(note, 256)
        if (value == null) value = runCatching { fetchImage(note, 256) }.getOrNull()
    }
    Box(modifier.background(Ice)) {
        bitmap?.let { Image(it.asImageBitmap(), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
    }
}

internal fun phoneBoardImageLoader(client: MemoClient): (MemoNote, Int) -> Bitmap? = { note, pixels ->
    note.imageHash?.let { client.cachedBoardBitmap(note.id, it, pixels) }
}

internal fun openPairing(pairInput: MutableState<String>, error: MutableState<String?>, pairDialog: MutableState<Boolean>) {
    pairInput.value = ""
    error.value = null
    pairDialog.value = true
}

internal fun phoneBoardImageFetcher(
    client: MemoClient,
    providers: MutableState<MemoProviders>,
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
): suspend (MemoNote, Int) -> Bitmap? = { note, pixels ->
    note.imageHash?.let { hash ->
        val photo = client.cachedBoardPhoto(
            note.id, hash, pixels, session.value?.accessToken,
            variantsSupported = providers.value.memoImageVariants != null,
        )
        session.value?.let { decodePhotoBitmap(it.user.id, photo, pixels) }
    }
}

// A screen counts as online while its last sign of life is under two minutes old.
internal fun isPhoneOnline(device: MemoDisplay): Boolean =
    device.lastSeenAt?.let { java.time.Duration.between(java.time.Instant.parse(it), java.time.Instant.now()).toMinutes() < 2 } ?: false

internal fun phoneHomeZoneLabel(zone: String, locale: java.util.Locale): String =
    java.time.ZoneId.of(zone).getDisplayName(java.time.format.TextStyle.FULL, locale)

internal fun showMemoZoneWarning(device: MemoDisplay, phoneTimeZone: String): Boolean =
    java.time.ZoneId.of(device.timeZone).rules.getOffset(java.time.Instant.now()) !=
        java.time.ZoneId.of(phoneTimeZone).rules.getOffset(java.time.Instant.now())

// Pairs the screen again: the pairing dialog opens with the screen kept to restore.
internal fun reconnectPairing(
    pairingRestoreState: MutableState<MemoDisplay?>,
    claimState: MutableState<MemoClaim?>,
    pairedState: MutableState<MemoDisplay?>,
    pairInputState: MutableState<String>,
    errorState: MutableState<String?>,
    pairDialogState: MutableState<Boolean>,
    current: MemoDisplay,
) {
    pairingRestoreState.value = current
    claimState.value = null
    pairedState.value = null
    openPairing(pairInputState, errorState, pairDialogState)
}
