/*
 * The memo board's loading: the signed-in refresh (screens, the first page of memos under the
 * board filter, and the open memo's delivery details) and the next page by cursor.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// A board group is keyed by its memo group, or by the memo itself when it stands alone.
internal fun boardKey(note: MemoNote): String = note.groupId ?: note.id

internal fun MemoNote.publication(): Instant? = publishedAt?.let(Instant::parse)

internal suspend fun MemoClient.memoBoardPage(
    token: String,
    cursor: String?,
    filter: MemoBoardFilter,
    supported: Boolean,
): PhoneMemoPage {
    val page = call<PhoneMemoPage>("memos?limit=20" + cursor?.let { "&cursor=${Uri.encode(it)}" }.orEmpty() + filter.query(), token = token)
    check(filter.accepts(page.boardFilter, supported)) { "Memo board filter was not applied" }
    return page
}

internal suspend fun phoneAppRefresh(
    boardRequests: Mutex,
    session: MutableState<MemoSession?>,
    accountGeneration: MutableLongState,
    client: MemoClient,
    activity: MainActivity,
    deviceLoadFailed: MutableState<Boolean>,
    pendingBoardFilter: MutableState<MemoBoardFilter?>,
    memoPageError: MutableState<String?>,
    devicesLoaded: MutableState<Boolean>,
    devices: MutableState<List<MemoDisplay>>,
    withdrawalRevisions: MutableState<Map<String, Int>>,
    withdrawalKey: String,
    prefs: SharedPreferences,
    claim: MutableState<MemoClaim?>,
    pairingRestore: MutableState<MemoDisplay?>,
    paired: MutableState<MemoDisplay?>,
    pairInput: MutableState<String>,
    error: MutableState<String?>,
    pairDialog: MutableState<Boolean>,
    notes: MutableState<List<MemoNote>>,
    detailsId: MutableState<String?>,
    reminderNotes: MutableState<List<MemoNote>>,
    notifications: MutableState<Boolean>,
    soundReminders: MutableState<Boolean>,
    editorSession: MutableState<MemoEditorSession?>,
    photoViewer: MutableState<Boolean>,
    chooseMemoTargets: MutableState<Boolean>,
    boardFilter: MutableState<MemoBoardFilter>,
    boardRevision: MutableLongState,
    headGroups: MutableState<List<String>>,
    nextMemoCursor: MutableState<String?>,
    loadedOlderMemos: MutableState<Boolean>,
    firstMemoPageLoaded: MutableState<Boolean>,
    loadingMoreMemos: MutableState<Boolean>,
    providers: MutableState<MemoProviders>,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    guideStep: MutableIntState,
    roomEditor: MutableState<MemoDisplay?>,
    timeZoneRoomId: MutableState<String?>,
    invitingRoom: MutableState<MemoDisplay?>,
    remove: MutableState<MemoNote?>,
    archive: MutableState<MemoNote?>,
    archiveAttempt: MutableState<MemoArchiveAttempt?>,
    withdrawTargetId: MutableState<String?>,
    profile: MutableState<PhoneProfile?>,
    profilePhoto: MutableState<ByteArray?>,
    nameEditor: MutableState<Boolean>,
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
): Unit = boardRequests.withLock {
    val token = session.value?.accessToken ?: return@withLock
    val generation = accountGeneration.longValue
    try {
        val loaded = client.call<List<MemoDisplay>>("devices", token = token)
        if (generation != accountGeneration.longValue) return@withLock
        devices.value = loaded
        devicesLoaded.value = true
        deviceLoadFailed.value = false
        // A waiting claim ends once its screen is among the devices.
        loaded.firstOrNull { it.id == claim.value?.displayId }?.let { paired.value = it; claim.value = null }
    } catch (failure: Exception) {
        if (failure is kotlinx.coroutines.CancellationException) throw failure
        deviceLoadFailed.value = true
    }
    // A pending filter is tried first; it becomes the board's filter once the server echoes it.
    val filter = pendingBoardFilter.value ?: boardFilter.value
    try {
        val head = MemoFirstPageLoad(client, filter, providers)(token)
        if (generation != accountGeneration.longValue) return@withLock
        val keys = head.items.map(::boardKey)
        // Older pages already loaded stay below the fresh first page, unless the filter changed.
        val older = if (loadedOlderMemos.value && filter == boardFilter.value)
            notes.value.filter { boardKey(it) !in keys } else emptyList()
        if (older.isEmpty()) {
            nextMemoCursor.value = head.nextCursor
            loadedOlderMemos.value = false
        }
        notes.value = head.items + older
        headGroups.value = keys.distinct()
        boardFilter.value = filter
        if (pendingBoardFilter.value == filter) pendingBoardFilter.value = null
        firstMemoPageLoaded.value = true
        memoPageError.value = null
        boardRevision.longValue += 1
        // The loaded memos become the reminders; they are resynced only while a reminder mode is on.
        reminderNotes.value = notes.value
        if (notifications.value || soundReminders.value) MemoReminders.sync(activity, reminderNotes.value)
    } catch (failure: Exception) {
        if (failure is kotlinx.coroutines.CancellationException) throw failure
        memoPageError.value = failure.message ?: tr("Memos could not be loaded.", "无法加载 Memo。")
    }
    memoPhoneDeliveryRequest(notes.value, detailsId.value)?.let { request ->
        val snapshot = client.phoneDeliveryDetails(token, request)
        if (generation == accountGeneration.longValue) notes.value = memoPhoneMergeDeliveryDetails(notes.value, snapshot)
    }
}

internal suspend fun loadNextNotesPage(
    list: List<MemoNote>,
    index: Int,
    accountId: String,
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
) {
    // The next page loads once the list is shown down to its last memo.
    val cursor = nextMemoCursor.value ?: return
    if (index < list.lastIndex || loadingMoreMemos.value) return
    val token = session.value?.accessToken ?: return
    val generation = accountGeneration.longValue
    loadingMoreMemos.value = true
    try {
        val next = MemoPageLoad(client, cursor, boardFilter.value, providers)(token)
        if (generation != accountGeneration.longValue || nextMemoCursor.value != cursor) return
        val known = notes.value.map(MemoNote::id).toSet()
        notes.value = notes.value + next.items.filter { it.id !in known }
        nextMemoCursor.value = next.nextCursor
        loadedOlderMemos.value = true
        memoPageError.value = null
    } catch (failure: Exception) {
        if (failure is kotlinx.coroutines.CancellationException) throw failure
        memoPageError.value = failure.message ?: tr("Memos could not be loaded.", "无法加载 Memo。")
    } finally {
        loadingMoreMemos.value = false
    }
}
