/*
 * Builds a suspend action that issues a room invite through the injected request function, updates
 * the invite state from the decoded reply, then calls the shared dialog refresh with that state.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The id argument is fixed when the lambda is built, so changing requestId later does not affect a
 * retry of this same action. Example: invitations [A, B] and reply id B give [B pending, A].
 */
internal fun memoRoomInviteIssue(
    json: Json,
    request: suspend (String, String, JsonObject?) -> JsonElement,
    path: String,
    id: String,
    issued: MutableState<MemoRoomInvite?>,
    requestId: MutableState<String>,
    invitations: MutableState<List<MemoRoomInviteStatus>>,
    members: MutableState<List<MemoRoomMember>>,
    loaded: MutableState<Boolean>,
): suspend () -> Unit = {
    val element = request("$path/invites", "POST", memoObject("requestId" to id))
    val invite = json.decodeFromJsonElement<MemoRoomInvite>(element)
    issued.value = invite
    // A fresh request id is used for the next invite
    requestId.value = UUID.randomUUID().toString()
    val others = invitations.value.filterNot { it.id == invite.inviteId }
    invitations.value = listOf(
        MemoRoomInviteStatus(invite.inviteId, "pending", invite.expiresAt),
    ) + others
    memoRoomInviteDialogRefresh(json, request, path, invitations, members, loaded)
}
