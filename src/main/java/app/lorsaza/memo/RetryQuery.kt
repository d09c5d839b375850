/*
 * Keeps querying a display's replacement in an endless loop, updating the journal, state and issue
 * holders it shares with the caller, until the coroutine is cancelled.
 */
package app.lorsaza.memo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Polls the replacement until cancelled; a failed poll only shows a waiting notice.
private suspend fun retryQuery(client:MemoClient,request:suspend(String,String,JsonObject?)->JsonElement,room:MemoDisplay,journal:androidx.compose.runtime.MutableState<MemoReplacementJournal?>,state:androidx.compose.runtime.MutableState<MemoReplacementState?>,issue:androidx.compose.runtime.MutableState<String>){
 // Cancellation is rethrown before the general catch so it cannot be swallowed; every pass waits
 // 2500 ms, whether the query succeeded or failed.
 while(true){try{query(client,request,room,journal,state);issue.value=""}catch(e:CancellationException){throw e}catch(e:Exception){issue.value=tr("Waiting for a connection. Your replacement is saved.","正在等待网络，更换进度已保存。")};delay(2500)}}
