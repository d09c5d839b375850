/*
 * Submits the entered email and sign-in code by delegating to phoneAppAuthenticate with the
 * auth/verify path and a request body. It threads through the preferences, client, session,
 * providers and every account and screen state holder so that helper can update them. The function
 * adds no logic of its own beyond building that body.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Verifies the entered sign-in code through auth/verify. */
private suspend fun memoPhoneVerifyCode(prefs: SharedPreferences, client: MemoClient, session: MutableState<MemoSession?>, providers: MutableState<MemoProviders?>, activity: MainActivity, accountGeneration: MutableLongState, devices: MutableState<List<MemoDisplay>>, notes: MutableState<List<MemoNote>>, reminderNotes: MutableState<List<MemoNote>>, headGroups: MutableState<List<String>>, nextMemoCursor: MutableState<String?>, loadedOlderMemos: MutableState<Boolean>, firstMemoPageLoaded: MutableState<Boolean>, memoPageError: MutableState<String?>, loadingMoreMemos: MutableState<Boolean>, claim: MutableState<MemoClaim?>, paired: MutableState<MemoDisplay?>, roomEditor: MutableState<MemoDisplay?>, invitingRoom: MutableState<MemoDisplay?>, pairDialog: MutableState<Boolean>, draftJournal: MutableState<MemoDraftJournal>, draftLoadedFor: MutableState<String>, editorOpen: MutableState<Boolean>, discardDraft: MutableState<Boolean?>, detailsId: MutableState<String?>, photoViewer: MutableState<Boolean>, profile: MutableState<PhoneProfile?>, nameEditor: MutableState<Boolean>, filteredDisplay: MutableState<String?>, page: MutableIntState, loginStep: MutableIntState, email: MutableState<String>, otp: MutableState<String>, draftName: MutableState<String>, firstScreenOwner: MutableState<String?>) {
    phoneAppAuthenticate(prefs, client, session, providers, activity, accountGeneration, devices, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, roomEditor, invitingRoom, pairDialog, draftJournal, draftLoadedFor, editorOpen, discardDraft, detailsId, photoViewer, profile, nameEditor, filteredDisplay, page, loginStep, email, otp, draftName, firstScreenOwner, "auth/verify", memoObject("email" to email.value.trim(), "code" to otp.value))
}
