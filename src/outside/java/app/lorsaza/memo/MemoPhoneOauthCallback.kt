/*
 * Handles a pending sign-in redirect stored on the activity by exchanging its authorization code
 * for a session. The URI and the stored verifier are each read once and cleared, so a repeated
 * call finds nothing to do. A redirect that fails the checks is dropped without any message. The
 * exchange runs through phoneAppAct with the shared busy and error states, then hands the code,
 * the verifier and the endpoint to phoneAppAuthenticate. The many UI states are passed on to
 * phoneAppAuthenticate unchanged.
 */
package app.lorsaza.memo

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

fun phoneOAuthCallback(
 activity:MainActivity,client:MemoClient,error:MutableState<String?>,
 prefs:SharedPreferences,session:MutableState<MemoSession?>,providers:MutableState<MemoProviders>,
 accountGeneration:MutableLongState,devices:MutableState<List<MemoDisplay>>,notes:MutableState<List<MemoNote>>,reminderNotes:MutableState<List<MemoNote>>,headGroups:MutableState<List<String>?>,nextMemoCursor:MutableState<String?>,loadedOlderMemos:MutableState<Boolean>,firstMemoPageLoaded:MutableState<Boolean>,memoPageError:MutableState<String?>,loadingMoreMemos:MutableState<Boolean>,claim:MutableState<MemoClaim?>,paired:MutableState<MemoDisplay?>,roomEditor:MutableState<MemoDisplay?>,invitingRoom:MutableState<MemoDisplay?>,pairDialog:MutableState<Boolean>,draftJournal:MutableState<MemoDraftJournal?>,draftLoadedFor:MutableState<String?>,editorOpen:MutableState<Boolean>,discardDraft:MutableState<Boolean>,detailsId:MutableState<String?>,photoViewer:MutableState<Boolean>,profile:MutableState<PhoneProfile?>,nameEditor:MutableState<Boolean>,filteredDisplay:MutableState<String?>,page:MutableIntState,loginStep:MutableIntState,
 email:MutableState<String>,otp:MutableState<String>,draftName:MutableState<String?>,firstScreenOwner:MutableState<String?>,scope:CoroutineScope,busy:MutableState<Boolean>) {
 // The callback is cleared before it is checked, so a rejected URI is also consumed and not
 // handled again.
 val uri=activity.oauthCallback.value ?: return; activity.oauthCallback.value=null
 // Only the app's own sign-in redirect is handled
 if (uri.scheme != "lorsaza-memo" || uri.host != "auth" || uri.path != "/callback") return
 // The verifier is removed even when the code turns out to be missing, so an interrupted sign-in
 // has to be started again. Without a stored verifier the redirect is ignored.
 val verifier=client.vault.get("memo_oauth") ?: return; client.vault.set("memo_oauth",null)
 val code=uri.getQueryParameter("code")
 // A redirect that has no code parameter shows an interrupted message and makes no network call.
 if (code == null) {
  error.value=tr("Sign-in was interrupted.","登录已中断。")
  return
 }
 phoneAppAct(scope,busy,error) {
  val sessionBody=memoObject("code" to code,"verifier" to verifier)
  // Sends a JSON object holding the code and verifier to the "auth/oauth" endpoint.
  phoneAppAuthenticate(prefs,client,session,providers,activity,accountGeneration,devices,notes,reminderNotes,headGroups,nextMemoCursor,loadedOlderMemos,firstMemoPageLoaded,memoPageError,loadingMoreMemos,claim,paired,roomEditor,invitingRoom,pairDialog,draftJournal,draftLoadedFor,editorOpen,discardDraft,detailsId,photoViewer,profile,nameEditor,filteredDisplay,page,loginStep,email,otp,draftName,firstScreenOwner,"auth/oauth",sessionBody)
 }
}
