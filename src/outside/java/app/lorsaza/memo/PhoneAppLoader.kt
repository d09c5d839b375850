/*
 * Fetches the signed-in account's profile and stores it in shared state. run() records the current
 * user id, then hands every shared UI state holder to authorized along with a block. That block
 * requests "account" with GET, parses the UTF-8 body as JSON, takes its "data" field and decodes
 * it as PhoneProfile. The result is written to profile only if the same user id is still signed
 * in. Coroutine cancellation is rethrown, and any other failure is dropped, leaving profile as it
 * was.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Holds no state of its own; each constructor value is shared state owned by the caller and passed
 * through to authorized on each run.
 */
internal class PhoneAppLoader(
    private val session: MutableState<MemoSession?>,
    private val client: MemoClient,
    private val activity: MainActivity,
    private val accountGeneration: MutableLongState,
    private val devices: MutableState<List<MemoDisplay>>,
    private val notes: MutableState<List<MemoNote>>,
    private val reminderNotes: MutableState<List<MemoNote>>,
    private val headGroupIds: MutableState<List<String>>,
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
    private val draftJournal: MutableState<MemoDraftJournal?>,
    private val draftLoadedFor: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>,
    private val discardDraft: MutableState<Boolean>,
    private val detailsId: MutableState<String?>,
    private val photoViewer: MutableState<Boolean>,
    private val profile: MutableState<PhoneProfile?>,
    private val nameEditor: MutableState<Boolean>,
    private val filteredDisplay: MutableState<String?>,
    private val page: MutableIntState,
    private val loginStep: MutableIntState,
    private val email: MutableState<String>,
    private val otp: MutableState<String>,
    private val draftName: MutableState<String>,
    private val firstScreenOwner: MutableState<String?>,
) {
        suspend fun run() {
            // With no session or no user there is nothing to load, so run returns before any
            // request.
            val startSessionId = session.value?.user?.id ?: return
            try {
                val loadedProfile = authorized(
                    client, session, activity, accountGeneration, devices, notes, reminderNotes, headGroupIds,
                    nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim,
                    paired, roomEditor, invitingRoom, pairDialog, draftJournal, draftLoadedFor, editorOpen,
                    discardDraft, detailsId, photoViewer, profile, nameEditor, filteredDisplay, page, loginStep,
                    email, otp, draftName, firstScreenOwner,
                ) {
                    // getValue throws if the response has no "data" field, and the catch below
                    // absorbs that.
                    val root = client.json.parseToJsonElement(String(client.response("account", "GET", null, it), Charsets.UTF_8)).jsonObject.getValue("data")
                    client.json.decodeFromJsonElement<PhoneProfile>(root)
                }
                // Only apply the profile if the same account is still signed in
                if (session.value?.user?.id == startSessionId) profile.value = loadedProfile
            } catch (e: CancellationException) {
                // This must come before the general catch, or cancelling the calling coroutine
                // would be swallowed as an ordinary failure.
                throw e
            } catch (_: Exception) {
            }
        }

}
