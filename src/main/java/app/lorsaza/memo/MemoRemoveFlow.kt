/*
 * Withdraws a Memo from one screen or all of its screens, then updates the shared board state held
 * in Compose state holders. The function takes one of two paths. An ungrouped Memo, or any Memo
 * when limited is true, is withdrawn in one call. A grouped Memo first has its group fetched, and
 * its targets are withdrawn only if the Memo's version still matches; otherwise the board is
 * refreshed and a conflict is thrown. Every server call goes through authorized with the same long
 * list of state holders, and accountGeneration is checked after suspensions so late results are
 * dropped.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jallador.core.ApiException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// Grouped Memos are withdrawn per screen against the group's current version.
internal suspend fun removeMemoFlow(
    note: MemoNote,
    limited: Boolean,
    targetId: String?,
    withdrawalStatus: PhoneNoticeState,
    activity: MainActivity,
    accountGeneration: MutableLongState,
    client: MemoClient,
    session: MutableState<MemoSession?>,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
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
    boardRequests: Mutex,
    withdrawalKey: String,
    prefs: SharedPreferences,
    pairInput: MutableState<String>,
    notifications: MutableState<Boolean>,
    soundReminders: MutableState<Boolean>,
    boardRevision: MutableLongState,
    providers: MutableState<MemoProviders>,
) {
    // The account generation is captured before any suspension, so results that arrive after it
    // has changed can be ignored.
    val generation = accountGeneration.longValue
    val groupId = note.groupId
    // Either branch yields the MemoWithdrawalResult, so one block of code below handles the
    // outcome of both paths.
    val result: MemoWithdrawalResult = if (groupId == null || limited) {
        authorized(
            client, session, scope, homeNotice,
            withdrawalStatus,
            accountNotice,
            activity, accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos,
            claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove,
            archive,
            archiveAttempt,
            withdrawTargetId, withdrawalRevisions,
            chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer,
            profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter,
            page,
            providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed,
            securityAction, draftName, firstScreenOwner,
            aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm,
            error
        ) { client.json.decodeFromJsonElement<MemoWithdrawalResult>(client.deleteMemoNote(note, it)) }
    } else {
        // Only the group is fetched here; nothing is withdrawn until the version check below
        // passes.
        val group: PhoneMemoGroup = authorized(
            client, session, scope, homeNotice,
            withdrawalStatus,
            accountNotice,
            activity, accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos,
            claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove,
            archive,
            archiveAttempt,
            withdrawTargetId, withdrawalRevisions,
            chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer,
            profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter,
            page,
            providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed,
            securityAction, draftName, firstScreenOwner,
            aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm,
            error
        ) { client.fetchMemoGroup(groupId, it) }
        // The fetch suspended, so if the generation moved meanwhile, the group belongs to an
        // earlier account state and the flow stops with no changes.
        if (generation != accountGeneration.longValue) return
        // A target is matched by Memo id. No match yields null, which is handled the same way as a
        // version mismatch.
        val exactTarget = group.targets.firstOrNull { it.id == note.id }
        // Withdrawal goes ahead only when the server's copy of this target has the version the
        // user saw. For example, a note at version 3 whose target is now at version 4 takes the
        // conflict path.
        if (exactTarget != null && exactTarget.version == note.version) {
            val body = buildJsonObject {
                // A fresh random requestId is made on every attempt, so a retry is sent as a new
                // request.
                put("requestId", UUID.randomUUID().toString())
                // The group version just fetched is sent, which ties the request to the state that
                // passed the check above.
                put("expectedVersion", group.version)
                // With a targetId, only that one display is withdrawn; with none, every display in
                // the group is. For example, targets on displays A and B with targetId "B" give
                // ["B"], and with null they give ["A","B"].
                val displayIds = targetId?.let(::listOf)
                    ?: group.targets.map { it.displayId }
                putJsonArray("displayIds") {
                    displayIds.forEach { add(it) }
                }
            }
            // The result of this call becomes result for the shared handling that follows.
            authorized(
                client, session, scope, homeNotice,
                withdrawalStatus,
                accountNotice,
                activity, accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos,
                claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove,
                archive,
                archiveAttempt,
                withdrawTargetId, withdrawalRevisions,
                chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer,
                profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter,
                page,
                providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed,
                securityAction, draftName, firstScreenOwner,
                aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm,
                error
            ) { client.json.decodeFromJsonElement<MemoWithdrawalResult>(client.deleteMemoGroup(groupId, body, it)) }
        } else {
            // The Memo changed on the server: reload the board and let the user review it again.
            phoneAppRefresh(
                boardRequests, session, accountGeneration, client, activity,
                deviceLoadFailed, pendingBoardFilter, memoPageError, devicesLoaded, devices, withdrawalRevisions, withdrawalKey,
                prefs, claim, pairingRestore, paired, pairInput, error, pairDialog, notes, detailsId, reminderNotes, notifications, soundReminders, editorSession, photoViewer, chooseMemoTargets, boardFilter, boardRevision,
                headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, loadingMoreMemos, providers, scope,
                homeNotice,
                withdrawalStatus,
                accountNotice,
                guideStep, roomEditor, timeZoneRoomId, invitingRoom,
                remove,
                archive,
                archiveAttempt,
                withdrawTargetId, profile, profilePhoto, nameEditor,
                page,
                providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed,
                securityAction, draftName, firstScreenOwner,
                aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm,
            )
            // After the reload, the remove dialog is pointed at the fresh copy of the Memo, or at
            // null if it is gone, so the user reviews current details.
            remove.value = notes.value.firstOrNull { it.id == note.id }
            // Throwing here skips all the local removal steps below and hands the conflict, with
            // code 409, to the caller.
            throw ApiException(
                "version_conflict",
                tr(
                    "This Memo changed. Review the current details before removing it.",
                    "这条 Memo 已更新，请核对最新详情后再移除。",
                ),
                409,
            )
        }
    }
    // The same generation guard is repeated after the withdraw call, which also suspended.
    if (generation != accountGeneration.longValue) return
    // If removed is false, this throws IllegalStateException, so no revisions are stored and no
    // local items are removed.
    check(result.removed)

    // Revisions are stored only when the server reports removed targets; an empty list leaves the
    // stored map unchanged.
    if (result.removedTargets.isNotEmpty()) {
        val revisions = withdrawalRevisions.value.toMutableMap()
        result.removedTargets.forEach {
            // The stored revision per display never goes backwards. A stored 7 with a reported 5
            // stays 7, and a stored 3 with a reported 5 becomes 5.
            revisions[it.displayId] = maxOf(revisions[it.displayId] ?: 0, it.revision)
        }
        // The merged copy is handed to keepWithdrawalRevisions together with the key and prefs;
        // the map in the state holder is not edited in place.
        keepWithdrawalRevisions(withdrawalKey, withdrawalRevisions, prefs, client, revisions)
    }

    // The status message is shown before the local lists are pruned.
    withdrawalStatus.show(
        tr(
            "Memo removed from screens.",
            "Memo 已从屏幕移除。",
        ),
    )
    // Items count as the same Memo when they share this board key, because one Memo can appear
    // once per display.
    val key = boardKey(note)
    // When targetId is null, every copy with the key is affected. Otherwise only the copy on that
    // display is, and copies on other screens stay on the board.
    fun affected(item: MemoNote) = boardKey(item) == key &&
        (targetId == null || item.displayId == targetId)
    // The board revision goes up by one for each removal, for example from 4 to 5, before the
    // lists change.
    boardRevision.longValue += 1L
    // The main list and the reminder list are filtered with the same predicate, so they stay
    // consistent.
    notes.value = notes.value.filterNot(::affected)
    reminderNotes.value = reminderNotes.value.filterNot(::affected)
    // Reminders are resynced from the filtered list only when notifications or sound reminders are
    // on.
    if (notifications.value || soundReminders.value) {
        MemoReminders.sync(activity, reminderNotes.value)
    }
    // If no details view is open, or the item open in details is still present, details stays as
    // it is; either way the pending remove and withdraw target are cleared.
    if (detailsId.value == null || notes.value.any { it.id == detailsId.value }) {
        remove.value = null
        withdrawTargetId.value = null
    } else {
        // Otherwise details moves to a remaining copy of the same Memo, for example the one on
        // another display. It becomes null when none remain.
        detailsId.value = notes.value.firstOrNull { boardKey(it) == key }?.id
        remove.value = null
        withdrawTargetId.value = null
    }
}
