/*
 * Starts a replacement for a display, building and saving a journal on first use, then storing the
 * replacement id the server returns.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * A saved journal skips the device fetch; otherwise the display must be listed with a non-editor
 * role and a binding epoch, or this throws. The journal is persisted before the POST, and the
 * returned display id must match.
 */
private suspend fun createReplacement(client:MemoClient,request:suspend(String,String,JsonObject?)->JsonElement,room:MemoDisplay,journal:androidx.compose.runtime.MutableState<MemoReplacementJournal?>,key:String,state:androidx.compose.runtime.MutableState<MemoReplacementState?>){val initial=journal.value?:run{val rooms=client.json.decodeFromJsonElement<List<MemoDisplay>>(request("devices","GET",null));MemoReplacementJournal(room.id,checkNotNull((rooms.firstOrNull{it.id==room.id&&it.role!="editor"}?:error("Room access changed")).bindingEpoch)).also{persist(client,key,journal,it)}};val replacement=client.json.decodeFromJsonElement<MemoReplacementState>(request("devices/${room.id}/replacements","POST",memoObject("requestId" to initial.createRequestId,"expectedBindingEpoch" to initial.expectedBindingEpoch)));check(replacement.displayId==room.id);persist(client,key,journal,initial.copy(replacementId=replacement.replacementId));apply(room,journal,state,replacement)}
