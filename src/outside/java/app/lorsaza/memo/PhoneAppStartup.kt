/*
 * Runs the phone app's startup sequence in a coroutine: the profile name is saved through
 * savePhoneName, then refresh reloads board data, with both calls reading and writing the same
 * Compose state holders that the caller owns, so updates show up directly in the caller's UI
 * state. The boardRequests mutex, draft store and revision counters are handed only to refresh.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

// 先保存名字并关闭名字编辑器，再启动一次 refresh。两步依次执行，不并行。
// 名字保存的异常直接向上抛出；refresh 的 CancellationException 重新抛出，
// 其他异常被忽略。
suspend fun phoneAppStartup(
    // 名字保存
    profile: MutableState<PhoneProfile?>,
    client: MemoClient,
    session: MutableState<MemoSession?>,
    activity: MainActivity?,
    accountGeneration: MutableLongState,
    devices: MutableState<List<MemoDisplay>>,
    notes: MutableState<List<MemoNote>>,
    reminderNotes: MutableState<List<MemoNote>>,
    headGroups: MutableState<List<String>>,
    nextMemoCursor: MutableState<String>,
    loadedOlderMemos: MutableState<Boolean>,
    firstMemoPageLoaded: MutableState<Boolean>,
    memoPageError: MutableState<String?>,
    loadingMoreMemos: MutableState<Boolean>,
    claim: MutableState<MemoClaim?>,
    paired: MutableState<MemoDisplay?>,
    roomEditor: MutableState<MemoDisplay?>,
    invitingRoom: MutableState<MemoDisplay?>,
    pairDialog: MutableState<Boolean>,
    draftJournal: MutableState<MemoDraftJournal>,
    draftLoadedFor: MutableState<String?>,
    editorOpen: MutableState<Boolean>,
    discardDraft: MutableState<Boolean>,
    detailsId: MutableState<String?>,
    photoViewer: MutableState<Boolean>,
    nameEditor: MutableState<Boolean>,
    filteredDisplay: MutableState<String?>,
    page: MutableIntState,
    loginStep: MutableIntState,
    email: MutableState<String>,
    otp: MutableState<String>,
    draftName: MutableState<String>,
    firstScreenOwner: MutableState<String?>,
    // refresh 启动
    boardRequests: Mutex,
    draftBinding: String,
    notifications: MutableState<Boolean>,
    voiceReminders: MutableState<Boolean>,
    draftStore: MemoDraftStore,
    draftWrite: MutableLongState,
    boardRevision: MutableLongState,
    error: MutableState<String?>
) {
    // This call is not inside the try, so if it throws, nameEditor is left unchanged and refresh
    // never starts.
    savePhoneName(
        profile, client, session, activity, accountGeneration, devices, notes,
        reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos,
        firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired,
        roomEditor, invitingRoom, pairDialog, draftJournal, draftLoadedFor,
        editorOpen, discardDraft, detailsId, photoViewer, nameEditor, filteredDisplay, page,
        loginStep, email, otp, draftName, firstScreenOwner
    )
    nameEditor.value = false
    try {
        // Any Exception other than cancellation is swallowed, so the caller cannot tell whether
        // loading succeeded; only what refresh wrote to error or memoPageError before failing
        // remains visible.
        refresh(
            boardRequests, session, accountGeneration, client, activity,
            draftBinding, devices, notes, detailsId, reminderNotes, notifications,
            voiceReminders, draftJournal, draftLoadedFor, editorOpen, draftStore,
            draftWrite, filteredDisplay, boardRevision, firstMemoPageLoaded,
            memoPageError, headGroups, loadedOlderMemos, nextMemoCursor, claim,
            paired, error, loadingMoreMemos, roomEditor, invitingRoom, pairDialog,
            discardDraft, photoViewer, profile, nameEditor, page, loginStep, email, otp,
            draftName, firstScreenOwner
        )
    } catch (cancelled: CancellationException) {
        // Rethrowing keeps coroutine cancellation working, since the catch-all clause below would
        // otherwise let a cancelled coroutine carry on as if refresh had finished. This clause
        // must stay first because CancellationException is itself an Exception.
        throw cancelled
    } catch (_: Exception) {
        // refresh 失败时忽略。
    }
}
