/*
 * Renders one paired display as a card of status and action controls, but runs none of the actions
 * itself. Each control writes the tapped display, or its id or name, into one of the MutableState
 * handles passed to the constructor, and code reading those handles carries the action on. Every
 * handler clears errorState, so an earlier message does not carry over. Every control is disabled
 * while busyState is true, which blocks a second flow during a pending one. The card is drawn by
 * calling the instance as a function inside a composable column.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.Locale

// Device card on the phone: frame icon, name and status with a settings button, then an end-aligned row of actions.
internal class PhoneIslandContent(
    private val device: MemoDisplay,
    private val locale: Locale,
    private val errorState: MutableState<String?>,
    private val roomNameState: MutableState<String>,
    private val roomEditorState: MutableState<MemoDisplay?>,
    private val busyState: MutableState<Boolean>,
    private val phoneTimeZone: String,
    private val timeZoneRoomIdState: MutableState<String?>,
    private val pairInputState: MutableState<String>,
    private val pairDialogState: MutableState<Boolean>,
    private val providersState: MutableState<MemoProviders>,
    private val invitingRoomState: MutableState<MemoDisplay?>,
    private val pairingRestoreState: MutableState<MemoDisplay?>,
    private val claimState: MutableState<MemoClaim?>,
    private val pairedState: MutableState<MemoDisplay?>,
    private val disconnectState: MutableState<MemoDisplay?>
) {
    /**
     * Reads providersState and busyState during composition, so a change to either redraws the
     * card with controls added, removed or re-enabled.
     */
    @Composable
    operator fun invoke(
        phoneIsland: ColumnScope,
    ) {
        // Computed once per composition and shared by the status text and PhoneStatus, so the two
        // always agree.
        val online = isPhoneOnline(device)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(painter = painterResource(R.drawable.memo_proto_frame), contentDescription = null, modifier = Modifier.size(19.dp), tint = Ink)
            // Weight 1 gives the name column all the width left after the icon and the optional
            // settings button, which keeps that button at the right edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(text = device.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // The status string joins the online or offline word from tr with the home zone
                // label, for example "Offline · " followed by phoneHomeZoneLabel's text for
                // device.timeZone in the given locale.
                PhoneStatus(
                    online = online,
                    label = "${tr(en = if (online) "Online" else "Offline", zh = if (online) "在线" else "离线")} · ${
                        phoneHomeZoneLabel(
                            device.timeZone,
                            locale
                        )
                    }"
                )
            }
            // A null settingsVersion hides the settings entry. The click sets roomNameState to the
            // current name before setting roomEditorState, so the editor starts from that name.
            if (device.settingsVersion != null)
                IconButton(
                    onClick = {
                        errorState.value = null
                        roomNameState.value = device.name
                        roomEditorState.value = device
                    },
                    enabled = !busyState.value,
                    content = { EditIconContent(device)() }
                )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The zone warning needs all three conditions: the commercialOperations flag, a
            // non-null settingsVersion, and showMemoZoneWarning comparing the display with
            // phoneTimeZone. Only the display id is stored, in timeZoneRoomIdState.
            if (providersState.value.commercialOperations && device.settingsVersion != null && showMemoZoneWarning(
                    device,
                    phoneTimeZone
                )
            )
                IconButton(
                    onClick = {
                        errorState.value = null
                        timeZoneRoomIdState.value = device.id
                    },
                    enabled = !busyState.value,
                    content = { TimeZoneBadge(device) }
                )
            // Shown only when the providers allow room invites. The whole display goes into
            // invitingRoomState.
            if (providersState.value.roomInvites)
                IconButton(
                    onClick = {
                        errorState.value = null
                        invitingRoomState.value = device
                    },
                    enabled = !busyState.value,
                    content = { InviteIconContent(device)() }
                )
            // Appears only for displays flagged needsReconnect. It hands the pairing-restore,
            // claim, paired, input, error and dialog states to reconnectPairing, with this display
            // as current.
            if (device.needsReconnect)
                Button(
                    onClick = {
                        reconnectPairing(
                            pairingRestoreState = pairingRestoreState,
                            claimState = claimState,
                            pairedState = pairedState,
                            pairInputState = pairInputState,
                            errorState = errorState,
                            pairDialogState = pairDialogState,
                            current = device
                        )
                    },
                    enabled = !busyState.value,
                    content = { Text(tr(en = "Reconnect", zh = "重新连接")) }
                )
            // Always shown. It only records the display in disconnectState and does not disconnect
            // anything itself.
            IconButton(
                onClick = {
                    disconnectState.value = device
                    errorState.value = null
                },
                enabled = !busyState.value,
                content = { DeleteDeviceIcon(device) }
            )
        }
    }
}
