/*
 * Wraps the shared dialog refresh in a suspend action that takes no arguments and holds the
 * request function, path and three state holders.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Nothing runs until the returned lambda is invoked, and each invocation repeats the full refresh
 * call.
 */
internal fun memoRoomInviteRefreshOnLoad(
    json: Json,
    request: suspend (String, String, JsonObject?) -> JsonElement,
    path: String,
    invitations: MutableState<List<MemoRoomInviteStatus>>,
    members: MutableState<List<MemoRoomMember>>,
    loaded: MutableState<Boolean>,
): suspend () -> Unit = {
    memoRoomInviteDialogRefresh(json, request, path, invitations, members, loaded)
}
