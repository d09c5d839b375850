/*
 * Keeps the phone screen's state fresh by calling phoneAppRefresh over and over from a suspend
 * loop that never exits on its own. PhoneRefreshLoop has no logic of its own. It captures the
 * mutex, client, activity, preferences, coroutine scope, notice holders and dozens of Compose
 * state holders when it is built, then forwards every one of them, unchanged, on each call. Those
 * holders are shared with whatever else reads or writes them, so each pass sees their latest
 * values. Passes within one loop never overlap, because the next call starts only after the
 * previous one returns and the delay has elapsed.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/**
 * Each constructor parameter exists only to be forwarded to phoneAppRefresh, so adding or removing
 * one means changing that call in step.
 */
internal class PhoneRefreshLoop(
  private val boardRequests: Mutex,
  private val session: MutableState<MemoSession?>,
  private val accountGeneration: MutableLongState,
  private val client: MemoClient,
  private val activity: MainActivity,
  private val deviceLoadFailed: MutableState<Boolean>,
  private val pendingBoardFilter: MutableState<MemoBoardFilter?>,
  private val memoPageError: MutableState<String?>,
  private val devicesLoaded: MutableState<Boolean>,
  private val devices: MutableState<List<MemoDisplay>>,
  private val withdrawalRevisions: MutableState<Map<String, Int>>,
  private val withdrawalKey: String,
  private val prefs: SharedPreferences,
  private val claim: MutableState<MemoClaim?>,
  private val pairingRestore: MutableState<MemoDisplay?>,
  private val paired: MutableState<MemoDisplay?>,
  private val pairInput: MutableState<String>,
  private val error: MutableState<String?>,
  private val pairDialog: MutableState<Boolean>,
  private val notes: MutableState<List<MemoNote>>,
  private val detailsId: MutableState<String?>,
  private val reminderNotes: MutableState<List<MemoNote>>,
  private val notifications: MutableState<Boolean>,
  private val soundReminders: MutableState<Boolean>,
  private val editorSession: MutableState<MemoEditorSession?>,
  private val photoViewer: MutableState<Boolean>,
  private val chooseMemoTargets: MutableState<Boolean>,
  private val boardFilter: MutableState<MemoBoardFilter>,
  private val boardRevision: MutableLongState,
  private val headGroups: MutableState<List<String>>,
  private val nextMemoCursor: MutableState<String?>,
  private val loadedOlderMemos: MutableState<Boolean>,
  private val firstMemoPageLoaded: MutableState<Boolean>,
  private val loadingMoreMemos: MutableState<Boolean>,
  private val providers: MutableState<MemoProviders>,
  private val scope: CoroutineScope,
  private val homeNotice: PhoneNoticeState,
  private val withdrawalStatus: PhoneNoticeState,
  private val accountNotice: PhoneNoticeState,
  private val guideStep: MutableIntState,
  private val roomEditor: MutableState<MemoDisplay?>,
  private val timeZoneRoomId: MutableState<String?>,
  private val invitingRoom: MutableState<MemoDisplay?>,
  private val remove: MutableState<MemoNote?>,
  private val archive: MutableState<MemoNote?>,
  private val archiveAttempt: MutableState<MemoArchiveAttempt?>,
  private val withdrawTargetId: MutableState<String?>,
  private val profile: MutableState<PhoneProfile?>,
  private val profilePhoto: MutableState<ByteArray?>,
  private val nameEditor: MutableState<Boolean>,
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
) {
  // Suspends until the calling coroutine is cancelled; it never returns normally because the loop
  // has no exit.
  suspend fun refreshLoop() {
    while (true) {
      try {
        // Arguments are positional and many share a type, such as the run of MutableState<Boolean>
        // flags, so a swapped pair still compiles and silently feeds the wrong holder.
        phoneAppRefresh(
          boardRequests, session, accountGeneration, client, activity,
          deviceLoadFailed, pendingBoardFilter, memoPageError, devicesLoaded,
          devices, withdrawalRevisions, withdrawalKey, prefs, claim,
          pairingRestore, paired, pairInput, error, pairDialog, notes,
          detailsId, reminderNotes, notifications, soundReminders,
          editorSession, photoViewer, chooseMemoTargets, boardFilter,
          boardRevision, headGroups, nextMemoCursor, loadedOlderMemos,
          firstMemoPageLoaded, loadingMoreMemos, providers, scope,
          homeNotice, withdrawalStatus, accountNotice, guideStep, roomEditor,
          timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt,
          withdrawTargetId, profile, profilePhoto, nameEditor, page,
          providerGeneration, providerPending, commercialInitial,
          checkingCachedSession, sessionCheckFailed, providerConfigLoaded,
          providerConfigFailed, securityAction, draftName, firstScreenOwner,
          aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen,
          signOutConfirm,
        )
      } catch (e: CancellationException) {
        // Cancellation must escape, otherwise the generic handler below would swallow it and the
        // loop would go on into the next delay instead of ending at once.
        throw e
      } catch (e: Exception) {
        // A failed refresh is retried on the next tick.
      }
      // The delay sits outside the try, so it runs after both success and failure. A non-null
      // detailsId shortens the wait. With a detail open, a pass starts 2000 ms after the last one
      // ends, otherwise 5000 ms after. A refresh that takes 1 s therefore gives 3 s or 6 s between
      // starts.
      delay(if (detailsId.value != null) 2000L else 5000L)
    }
  }
}
