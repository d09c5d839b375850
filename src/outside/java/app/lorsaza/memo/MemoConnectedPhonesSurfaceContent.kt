/*
 * Wraps MemoConnectedPhonesBody in a rounded Surface that nearly fills its container, as an object
 * usable wherever a composable lambda is expected.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * The body gets the same MutableState and MutableIntState objects the caller holds, not copies, so
 * any write it makes to them is seen by the caller.
 */
internal class MemoConnectedPhonesSurfaceContent(
    private val room: String,
    private val online: Boolean,
    private val busy: MutableState<Boolean>,
    private val challenge: MutableState<ConnectChallenge?>,
    private val claimant: MutableState<AdditionalMemoClaim?>,
    private val open: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val client: MemoClient,
    private val token: String,
    private val refreshCode: MutableIntState,
    private val zone: String,
    private val expired: MutableState<Boolean>,
    private val connection: MemoConnection,
    private val refreshPhones: MutableIntState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Sizes the panel to 94% of the available width and 92% of the height, with 24dp corners,
        // and fills it with paper.
        Surface(
            Modifier.fillMaxWidth(.94f).fillMaxHeight(.92f),
            RoundedCornerShape(24.dp),
            paper
        ) {
            // Arguments are positional and several share a type (three Strings, three
            // MutableState<Boolean>, two MutableIntState), so swapping two would still compile but
            // wire in the wrong state.
            MemoConnectedPhonesBody(room, online, busy, challenge, claimant, open, error, scope, client, token, refreshCode, zone, expired, connection, refreshPhones)
        }
    }
}
