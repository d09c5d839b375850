/*
 * Bundles a client and a fixed set of Compose state holders into a suspend function value that
 * takes two strings and a JSON object and returns MemoRoomNames. Each call builds an action from
 * the client and its three arguments through phoneAuthorizedAction, then passes that action with
 * every captured holder to phoneAppAuthorized and returns its result. The holders are passed as
 * references, not snapshots, so phoneAppAuthorized sees the caller's live state.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/**
 * Implementing the suspend function type lets an instance go wherever a suspend (String, String,
 * JsonObject) -> MemoRoomNames is expected; activity may be null and is forwarded unchanged.
 */
private class PhoneAppAuthorizedLambda(
    private val client: MemoClient,
    private val session: MutableState<MemoSession?>,
    private val activity: MainActivity?,
    private val accountGeneration: MutableLongState,
    private val devices: MutableState<List<MemoDisplay>>,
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
) : suspend (String, String, JsonObject) -> MemoRoomNames {
    // The arguments are passed by position, not by name, so their order must match
    // phoneAppAuthorized's parameters one for one. phoneAuthorizedAction is evaluated last and
    // built anew on every call, never cached.
    suspend operator override fun invoke(
        first: String,
        second: String,
        json: JsonObject,
    ): MemoRoomNames = phoneAppAuthorized(
        client, session, activity, accountGeneration, devices, notes, reminderNotes,
        headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded,
        memoPageError, loadingMoreMemos, claim,
        paired, roomEditor, invitingRoom, pairDialog, draftJournal,
        draftLoadedFor, editorOpen, discardDraft, detailsId, photoViewer, profile,
        nameEditor, filteredDisplay, page, loginStep, email, otp, draftName,
        firstScreenOwner,
        phoneAuthorizedAction(client, first, second, json),
    )
}
