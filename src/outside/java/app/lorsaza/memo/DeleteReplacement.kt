/*
 * Cancels a display's pending replacement on the server and, unless the server reports it
 * committed, clears the saved journal and leaves the screen.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * When query finds no replacement, nothing is deleted; a committed result keeps the journal in
 * place.
 */
private suspend fun deleteReplacement(client:MemoClient,request:suspend(String,String,JsonObject?)->JsonElement,back:()->Unit,room:MemoDisplay,journal:androidx.compose.runtime.MutableState<MemoReplacementJournal?>,state:androidx.compose.runtime.MutableState<MemoReplacementState?>,key:String){val replacement=query(client,request,room,journal,state)?:return;apply(room,journal,state,client.json.decodeFromJsonElement<MemoReplacementState>(request("replacements/${replacement.replacementId}","DELETE",null)));if(state.value?.committed!=true){persist(client,key,journal,null);back()}}
