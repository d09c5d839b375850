/*
 * Draws a rounded, scrollable "Connect a phone" panel with a header row, a line naming the room,
 * and a stepped body. It holds no state of its own: the caller's MutableState holders are passed
 * down, so the close button and both step panels read and write the same challenge, claimant,
 * busy, expired and error values. It is an extension on BoxWithConstraintsScope, so it must be
 * called inside a BoxWithConstraints, whose maxWidth and maxHeight size it.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
private fun BoxWithConstraintsScope.ConnectedPhonesSurface(
    room: String,
    challenge: MutableState<ConnectChallenge?>,
    claimant: MutableState<AdditionalMemoClaim?>,
    open: MutableState<Boolean>,
    error: MutableState<String?>,
    online: Boolean,
    scope: CoroutineScope,
    client: MemoClient,
    token: String,
    busy: MutableState<Boolean>,
    expired: MutableState<Boolean>,
    connection: MemoConnection,
    refreshPhones: MutableIntState,
    refreshCode: MutableIntState,
    zone: String,
) {
    // Narrow panels get a smaller inset.
    val panelInset = if (maxWidth < 600.dp) 16.dp else 24.dp
    // Capping the height at the box's maxHeight makes tall content scroll inside the Column
    // instead of spilling past the box. The inset check is strict, so a width of exactly 600dp
    // gets 24dp.
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(max = maxHeight),
        shape = RoundedCornerShape(24.dp),
        color = paper,
    ) {
        // Padding is applied after verticalScroll, so the inset sits inside the scrolled content
        // and moves with it rather than staying fixed around the viewport.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(panelInset),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The 48dp minimum height matches the spacer and the icon button, so the row keeps its
            // height even when the title is short.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Balances the close button so the title stays centred.
                Spacer(Modifier.size(48.dp))
                // weight(1f) gives the title all the width left between the two 48dp slots, and it
                // wraps within that width.
                Text(
                    text = tr("Connect a phone", "连接手机"),
                    modifier = Modifier.weight(1f),
                    color = ink,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 36.sp,
                )
                // The lambda is remembered against the eight values closeConnectPhone receives, so
                // it is rebuilt only when one of them changes. Reading busy.value for enabled
                // makes the button recompose, and disable, whenever busy flips.
                IconButton(
                    onClick = remember(challenge, claimant, open, error, online, scope, client, token) {
                        {
                            closeConnectPhone(
                                online = online,
                                scope = scope,
                                challenge = challenge,
                                claimant = claimant,
                                open = open,
                                error = error,
                                client = client,
                                token = token,
                            )
                        }
                    },
                    enabled = !busy.value,
                ) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }
            // The %s in the format string is filled with room. For example, a room of "Kitchen"
            // gives "Use your phone to connect to Kitchen.".
            Text(
                text = String.format(
                    tr("Use your phone to connect to %s.", "使用手机连接 %s。"),
                    room,
                ),
                modifier = Modifier.fillMaxWidth(),
                color = secondaryInk,
                fontSize = 17.sp,
                textAlign = TextAlign.Center,
                lineHeight = 25.sp,
            )
            // Both values are read once per recomposition, which subscribes this composable to
            // their changes. The reads are passed down as snapshots, alongside the holders
            // themselves, so the panels can also write new values.
            val currentClaimant = claimant.value
            val currentChallenge = challenge.value
            // expired.value is passed positionally ahead of the two named slots. The account slot
            // gets the claimant both as a snapshot and as the claimantState holder. The code slot
            // gets zone and refreshCode, which the account slot does not receive.
            MemoTabletConnectionSteps(
                expired.value,
                account = {
                    ConnectedPhonesAccountPanel(
                        online = online,
                        claimant = currentClaimant,
                        currentChallenge = currentChallenge,
                        expired = expired,
                        busy = busy,
                        scope = scope,
                        client = client,
                        token = token,
                        connection = connection,
                        challenge = challenge,
                        claimantState = claimant,
                        open = open,
                        refreshPhones = refreshPhones,
                        error = error,
                    )
                },
                code = {
                    AdditionalMemoTabletLinkCodePanel(
                        online = online,
                        error = error,
                        challenge = challenge,
                        refreshCode = refreshCode,
                        currentChallenge = currentChallenge,
                        expired = expired,
                        busy = busy,
                        zone = zone,
                    )
                },
            )
        }
    }
}
