/*
 * Builds a suspend action that deletes one member of the room, then refreshes the dialog state.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The local list is filtered only after the DELETE call returns, so a thrown request leaves
 * members unchanged. Filtering by id removes every entry with that id.
 */
internal fun memoRoomInviteRemoveMember(
    request: suspend (String, String, JsonObject?) -> JsonElement,
    path: String,
    person: MemoRoomMember,
    members: MutableState<List<MemoRoomMember>>,
    json: Json,
    invitations: MutableState<List<MemoRoomInviteStatus>>,
    loaded: MutableState<Boolean>,
): suspend () -> Unit = {
    request("$path/members/${person.id}", "DELETE", null)
    members.value = members.value.filterNot { it.id == person.id }
    memoRoomInviteDialogRefresh(json, request, path, invitations, members, loaded)
}
