/*
 * Shows a text button that, on tap, passes a refresh-on-send action to the shared dialog action
 * helper together with the busy and error state. The button is disabled while busy is true.
 */
package app.lorsaza.memo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Composable
fun MemoRoomInviteSendButton(
    scope: CoroutineScope,
    json: Json,
    request: suspend (String, String, JsonObject?) -> JsonElement,
    path: String,
    invitations: MutableState<List<MemoRoomInviteStatus>>,
    members: MutableState<List<MemoRoomMember>>,
    loaded: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // The handler is remembered with scope, json, request and path as keys. The state holders are
    // not keys, so if other MutableState instances are passed later, the handler keeps the ones it
    // first captured.
    val onClick = remember(scope, json, request, path) {
        {
            memoRoomInviteDialogAct(
                scope,
                busy,
                error,
                memoRoomInviteRefreshOnSend(
                    json,
                    request,
                    path,
                    invitations,
                    members,
                    loaded,
                ),
            )
        }
    }
    // Reading busy.value here subscribes this composable, so the enabled state follows busy
    // whenever it changes.
    TextButton(onClick = onClick, enabled = !busy.value) {
        Text(stringResource(R.string.memo_room_invite_send))
    }
}
