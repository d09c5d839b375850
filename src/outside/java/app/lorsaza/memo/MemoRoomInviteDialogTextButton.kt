/*
 * Renders a text button whose click clears removing, builds a RemoveMemberAction for the given
 * member and hands it to act along with the busy and error states. The click handler is cached
 * with remember, and the state holders it writes to are those captured when it was built.
 */
package app.lorsaza.memo

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Removes a single member from the room.
private class MemoRoomInviteDialogTextButton(private val scope: CoroutineScope, private val request: suspend (String, String, JsonObject?) -> JsonElement, private val path: String, private val person: MemoRoomMember, private val json: Json, private val removing: MutableState<MemoRoomMember?>, private val members: MutableState<List<MemoRoomMember>>, private val invitations: MutableState<List<MemoRoomInviteStatus>>, private val loaded: MutableState<Boolean>, private val busy: MutableState<Boolean>, private val error: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // A new lambda is made only when scope, request, path, person or json changes; otherwise
        // the first captured state holders stay in use.
        val onClick = remember(scope, request, path, person, json) {
            {
                // Cleared before act is called, so removing is already null even if the removal
                // later fails.
                removing.value = null
                val action =
                    RemoveMemberAction(
                        request = request,
                        path = path,
                        person = person,
                        members = members,
                        json = json,
                        invitations = invitations,
                        loaded = loaded,
                    )
                act(
                    scope = scope,
                    busy = busy,
                    error = error,
                    action = action,
                )
            }
        }
        TextButton(onClick = onClick, content = ComposableSingletonsMemoRoomInviteDialogKt.getLambda_853632649())
    }
}
