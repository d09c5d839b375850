/*
 * Commits a prepared replacement using a request id tied to its readiness version, and saves that
 * id before sending so a repeated commit resends it.
 */
package app.lorsaza.memo

import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

private suspend fun commitReplacement(client:MemoClient,request:suspend(String,String,JsonObject?)->JsonElement,room:MemoDisplay,journal:androidx.compose.runtime.MutableState<MemoReplacementJournal?>,state:androidx.compose.runtime.MutableState<MemoReplacementState?>,key:String){
 // State and journal must both be set. The id is kept while readiness is unchanged; for example,
 // journal readiness 3 against server readiness 4 gives a fresh UUID and readiness 4.
 val replacement=checkNotNull(state.value);var current=checkNotNull(journal.value);if(current.commitReadiness!=replacement.readinessVersion||current.commitRequestId==null)current=current.copy(commitRequestId=UUID.randomUUID().toString(),commitReadiness=replacement.readinessVersion);persist(client,key,journal,current);apply(room,journal,state,client.json.decodeFromJsonElement<MemoReplacementState>(request("replacements/${replacement.replacementId}/commit","POST",buildJsonObject{put("requestId",checkNotNull(current.commitRequestId));put("expectedBindingEpoch",current.expectedBindingEpoch);put("readinessVersion",checkNotNull(current.commitReadiness))})))
}
