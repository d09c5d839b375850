/*
 * Renders the connected-phones area of a memo display as a centred box that fills the screen
 * inside safe-drawing insets and 24dp padding. When offline, it shows only an offline status. When
 * online, it shows the display controls if the connection is signed in and reachable from outside,
 * and a pairing-blocked status otherwise. The busy flag, scope, client, token, refresh counters
 * and zone pass straight through to those controls.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

private class MemoConnectedPhonesBox(
    private val room: String,
    private val challenge: MutableState<ConnectChallenge>,
    private val claimant: MutableState<AdditionalMemoClaim>,
    private val open: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val online: Boolean,
    private val scope: CoroutineScope,
    private val client: MemoClient,
    private val token: String,
    private val busy: MutableState<Boolean>,
    private val expired: MutableState<Boolean>,
    private val connection: MemoConnection,
    private val refreshPhones: MutableIntState,
    private val refreshCode: MutableIntState,
    private val zone: String,
) {
    @Composable
    operator fun invoke() = BoxWithConstraints(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (!online) MemoStatus(text = { Text(memoOfflineText()) })
        else {
                // Both conditions must hold, so a signed-in connection that is not externally
                // reachable still gets the blocked message.
                val signedInOnline = connection.state is ConnectionState.SignedIn &&
                    connection.externalReachable
                // The two checks here are exact opposites, so exactly one of the controls or the
                // blocked status is shown, never both.
                if (signedInOnline) MemoConnectedDisplayControls(busy, scope, client, connection.state.household, token, refreshPhones, refreshCode, zone)
                if (!signedInOnline) MemoStatus(text = { Text(memoPairingBlockedMyPhonesText()) })
            }
    }
}
