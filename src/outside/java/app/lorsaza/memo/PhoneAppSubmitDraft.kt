/*
 * Turns the current editor draft into a submission and passes it, with the screen's state holders,
 * to submitDraft. A pending submission is reused as it is; otherwise the draft is frozen here
 * first, and a private photo needs an upload origin from the providers state. The journal is then
 * copied with submitting set to true and that submission attached before the handoff. submitDraft
 * receives its arguments by position, so their order here must match its parameter list.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jallador.core.ApiException

internal class PhoneAppSubmitDraft(
  private val draftBinding: String?,
  private val pending: PendingMemoSubmission?,
  private val columnScope: ColumnScope,
  private val journal: MemoDraftJournal,
  private val privatePhoto: Boolean,
  private val draft: Editor,
  private val groupId: String?,
  private val supportsNewMemoOptions: Boolean,
  private val providers: MutableState<MemoProviders>,
  private val draftStore: MemoDraftStore,
  private val draftWrite: MutableLongState,
  private val draftLoadedFor: MutableState<String?>,
  private val draftJournal: MutableState<MemoDraftJournal>,
  private val session: MutableState<MemoSession?>,
  private val uploadingPhoto: MutableState<Boolean>,
  private val client: MemoClient,
  private val activity: MainActivity,
  private val accountGeneration: MutableLongState,
  private val devices: MutableState<List<MemoDisplay>>,
  private val notes: MutableState<List<MemoNote>>,
  private val reminderNotes: MutableState<List<MemoNote>>,
  private val headGroups: MutableState<List<String?>>,
  private val nextMemoCursor: MutableState<String?>,
  private val loadedOlderMemos: MutableState<Boolean>,
  private val firstMemoPageLoaded: MutableState<Boolean>,
  private val memoPageError: MutableState<String>,
  private val loadingMoreMemos: MutableState<Boolean>,
  private val claim: MutableState<MemoClaim?>,
  private val paired: MutableState<MemoDisplay?>,
  private val roomEditor: MutableState<MemoDisplay?>,
  private val invitingRoom: MutableState<MemoDisplay?>,
  private val pairDialog: MutableState<Boolean>,
  private val editorOpen: MutableState<Boolean>,
  private val discardDraft: MutableState<Boolean>,
  private val detailsId: MutableState<String?>,
  private val photoViewer: MutableState<Boolean>,
  private val profile: MutableState<PhoneProfile?>,
  private val nameEditor: MutableState<Boolean>,
  private val filteredDisplay: MutableState<String>,
  private val page: MutableIntState,
  private val loginStep: MutableIntState,
  private val email: MutableState<String>,
  private val otp: MutableState<String>,
  private val draftName: MutableState<String>,
  private val firstScreenOwner: MutableState<String?>,
  private val boardRevision: MutableLongState,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // Without a draft binding there is no owner key, so nothing is submitted and the call just
    // returns.
    val ownerKey = draftBinding ?: return
    // An existing pending submission is never frozen again; the editor draft is frozen only when
    // pending is null.
    val current = pending ?: run {
      // A private photo needs an upload origin before the submission can be frozen.
      val sourceOrigin = if (privatePhoto) {
        // A missing upload origin throws a 503 ApiException before the journal is touched or
        // anything is claimed.
        providers.value.memoMediaUploadOrigin ?: throw ApiException(
          "photo_storage_unavailable",
          tr("Your photo couldn’t be uploaded. Please try again.", "图片暂未上传，请重试。"),
          503,
        )
      } else null
      freezeMemoSubmission(
        draft, groupId, supportsNewMemoOptions, sourceOrigin,
      )
    }
    // The claimed journal marks the submission as in progress and carries it, so submitDraft gets
    // both together.
    val claimed = journal.copy(
      submitting = true,
      pendingSubmission = current,
    )
    // The owner key and the claimed journal come last, after every state holder.
    submitDraft(
      draftStore, draftWrite, draftLoadedFor, draftJournal,
      session, uploadingPhoto, client, activity, accountGeneration,
      devices, notes, reminderNotes, headGroups, nextMemoCursor,
      loadedOlderMemos, firstMemoPageLoaded, memoPageError,
      loadingMoreMemos, claim, paired, roomEditor, invitingRoom,
      pairDialog, editorOpen, discardDraft, detailsId, photoViewer,
      profile, nameEditor, filteredDisplay, page, loginStep, email,
      otp, draftName, firstScreenOwner, boardRevision, ownerKey, claimed,
    )
  }
}
