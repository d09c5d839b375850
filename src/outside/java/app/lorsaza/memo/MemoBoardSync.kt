/*
 * Saves a memo note's group to the server, then brings the local board in line with it. First the
 * note's group is loaded. With no group id it is looked up from the note; otherwise it is fetched
 * by id and updated with a fresh request id and the version just read. Each server call is wrapped
 * by authorized, which is handed the full set of session and screen states. If the account
 * generation is unchanged afterwards, the note leaves both local lists, reminders are resynced, a
 * stale details selection is cleared and refresh reloads the board.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Every piece of board, session and editor state comes in as its own holder so it can be read and
 * written in place; boardRequests, draftStore, draftWrite, draftBinding and error are only passed
 * on to refresh.
 */
internal suspend fun syncMemoBoard(note: MemoNote, activity: MainActivity, accountGeneration: MutableLongState, client: MemoClient, session: MutableState<MemoSession?>, devices: MutableState<List<MemoDisplay>>, notes: MutableState<List<MemoNote>>, reminderNotes: MutableState<List<MemoNote>>, headGroups: MutableState<List<String>>, nextMemoCursor: MutableState<String?>, loadedOlderMemos: MutableState<Boolean>, firstMemoPageLoaded: MutableState<Boolean>, memoPageError: MutableState<String?>, loadingMoreMemos: MutableState<Boolean>, claim: MutableState<MemoClaim?>, paired: MutableState<MemoDisplay?>, roomEditor: MutableState<MemoDisplay?>, invitingRoom: MutableState<MemoDisplay?>, pairDialog: MutableState<Boolean>, draftJournal: MutableState<MemoDraftJournal>, draftLoadedFor: MutableState<String?>, editorOpen: MutableState<Boolean>, discardDraft: MutableState<Boolean>, detailsId: MutableState<String?>, photoViewer: MutableState<Boolean>, profile: MutableState<PhoneProfile?>, nameEditor: MutableState<Boolean>, filteredDisplay: MutableState<String?>, page: MutableIntState, loginStep: MutableIntState, email: MutableState<String>, otp: MutableState<String>, draftName: MutableState<String>, firstScreenOwner: MutableState<String?>, boardRevision: MutableLongState, notifications: MutableState<Boolean>, voiceReminders: MutableState<Boolean>, boardRequests: Mutex, draftBinding: String, draftStore: MemoDraftStore, draftWrite: MutableLongState, error: MutableState<String?>) {
    // Results are dropped whenever the signed-in account changed while a request was running.
    val generation = accountGeneration.longValue
    // A null group id means the group is looked up from the note and no update is sent; otherwise
    // the group is read by id so its current version can go with the update.
    val groupId = note.groupId
    val saved = if (groupId == null) {
        val loadedGroup = authorized(client, session, activity, accountGeneration, devices, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, roomEditor, invitingRoom, pairDialog, draftJournal, draftLoadedFor, editorOpen, discardDraft, detailsId, photoViewer, profile, nameEditor, filteredDisplay, page, loginStep, email, otp, draftName, firstScreenOwner) { _ -> client.loadGroupForNote(note) }
        loadedGroup
    } else {
        val current = authorized(client, session, activity, accountGeneration, devices, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, roomEditor, invitingRoom, pairDialog, draftJournal, draftLoadedFor, editorOpen, discardDraft, detailsId, photoViewer, profile, nameEditor, filteredDisplay, page, loginStep, email, otp, draftName, firstScreenOwner) { _ -> client.loadGroupById(groupId) }
        // Checked between the read and the write, so an update built from a read made under
        // another account is never sent.
        if (generation != accountGeneration.longValue) return
        // The request id is new on every call, and expectedVersion carries the version just read;
        // a group read at version 7 is sent with expectedVersion 7.
        val body = buildJsonObject { put("requestId", UUID.randomUUID().toString()); put("expectedVersion", current.version) }
        authorized(client, session, activity, accountGeneration, devices, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, roomEditor, invitingRoom, pairDialog, draftJournal, draftLoadedFor, editorOpen, discardDraft, detailsId, photoViewer, profile, nameEditor, filteredDisplay, page, loginStep, email, otp, draftName, firstScreenOwner) { _ ->
            client.updateGroup(
                groupId = groupId,
                body = body,
            )
        }
    }
    // Checked again after the server calls, so a newly signed-in account's lists are not trimmed
    // with this note.
    if (generation != accountGeneration.longValue) return
    // Matching uses boardKey rather than id, so every entry sharing the key is dropped from both
    // lists, duplicates included.
    val key = note.boardKey()
    // Raised by one on each sync that gets this far, 41 becoming 42, before either list changes.
    boardRevision.longValue = boardRevision.longValue + 1
    notes.value = notes.value.filterNot { existing -> existing.boardKey() == key }
    reminderNotes.value = reminderNotes.value.filterNot { existing -> existing.boardKey() == key }
    // Reminders are rescheduled from the trimmed reminder list only when at least one of the two
    // settings is on.
    if (notifications.value || voiceReminders.value) MemoReminders.sync(activity, reminderNotes.value)
    // Clears the details selection when its note is no longer listed; an empty list always clears
    // it.
    if (notes.value.none { existing -> existing.id == detailsId.value }) detailsId.value = null
    // Runs last, so the reload starts from the trimmed lists and the new board revision.
    refresh(client = client, activity = activity, boardRequests = boardRequests, session = session, accountGeneration = accountGeneration, draftBinding = draftBinding, devices = devices, notes = notes, detailsId = detailsId, reminderNotes = reminderNotes, notifications = notifications, voiceReminders = voiceReminders, draftJournal = draftJournal, draftLoadedFor = draftLoadedFor, editorOpen = editorOpen, draftStore = draftStore, draftWrite = draftWrite, filteredDisplay = filteredDisplay, boardRevision = boardRevision, firstMemoPageLoaded = firstMemoPageLoaded, memoPageError = memoPageError, headGroups = headGroups, loadedOlderMemos = loadedOlderMemos, nextMemoCursor = nextMemoCursor, claim = claim, paired = paired, error = error, loadingMoreMemos = loadingMoreMemos, roomEditor = roomEditor, invitingRoom = invitingRoom, pairDialog = pairDialog, discardDraft = discardDraft, photoViewer = photoViewer, profile = profile, nameEditor = nameEditor, page = page, loginStep = loginStep, email = email, otp = otp, draftName = draftName, firstScreenOwner = firstScreenOwner)
}
