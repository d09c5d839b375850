/*
 * Revokes one invite by sending a DELETE for its id, drops it from the shown list, clears the
 * issued invite if it matches, then reloads dialog data through memoRoomInviteDialogRefresh.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class InviteDeleteAction(private val request: suspend (String, String, JsonObject?) -> JsonElement, private val path: String, private val item: MemoRoomInviteStatus, private val invitations: MutableState<List<MemoRoomInviteStatus>>, private val issued: MutableState<MemoRoomInvite?>, private val json: Json, private val members: MutableState<List<MemoRoomMember>>, private val loaded: MutableState<Boolean>) {
    suspend operator fun invoke() {
        request(path + "/invites/" + item.id, "DELETE", null)
        // The list changes only after the DELETE returns, so if the request throws, every later
        // step is skipped and all state stays as it was.
        invitations.value = invitations.value.filter { it.id != item.id }
        // Drop the freshly issued invite if it is the one just revoked.
        val issuedId = issued.value?.inviteId
        if (issuedId == item.id) {
            issued.value = null
        }
        memoRoomInviteDialogRefresh(json, request, path, invitations, members, loaded)
    }
}
