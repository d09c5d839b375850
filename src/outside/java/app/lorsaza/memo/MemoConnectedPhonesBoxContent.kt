/*
 * Lays out the connected-phones screen as two equal columns side by side: the pairing card on the
 * left and the phone list on the right. The caller's state holders are passed straight through,
 * and error and busy go to both children, so both read the same values. The available height picks
 * the card's compact mode and QR size.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MemoConnectedPhonesBoxContent(
    room: String?,
    online: Boolean,
    busy: MutableState<Boolean>,
    challenge: MutableState<ConnectChallenge?>,
    claimant: MutableState<AdditionalMemoClaim?>,
    open: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    client: MemoClient,
    token: String?,
    refreshCode: MutableIntState,
    zone: String,
    expired: MutableState<Boolean>,
    connection: MemoConnection?,
    refreshPhones: MutableIntState,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        // Low screens get a compact pairing card
        val short = maxHeight < 480.dp
        // For example, a box 400dp tall is short, so the QR is drawn at 120dp; at 480dp or taller
        // it is 180dp.
        val qrSize = if (short) 120.dp else 180.dp
        // Lets the card scroll when its content is taller than the card, which compact mode makes
        // less likely but does not rule out.
        val pairingScroll = rememberScrollState()
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both children take weight 1f, so they split the row width equally after the 10dp
            // gap.
            PairingCard(
                modifier = Modifier.fillMaxHeight().weight(1f),
                pairingScroll = pairingScroll,
                online = online,
                errorState = error,
                challengeState = challenge,
                refreshCodeState = refreshCode,
                qrSize = qrSize,
                short = short,
                zone = zone,
                expiredState = expired,
                busyState = busy,
            )
            ConnectedPhonesSection(
                modifier = Modifier.fillMaxHeight().weight(1f),
                room = room,
                online = online,
                busy = busy,
                claimant = claimant,
                open = open,
                error = error,
                scope = scope,
                client = client,
                token = token,
                connection = connection,
                refreshPhones = refreshPhones,
            )
        }
    }
}
