/*
 * Shows pairing status on the connect screen. When the device is online, the claim has an owner, a
 * challenge is current and it has not expired, it shows the phone's label (or a fallback) and a
 * Pair button; otherwise it shows one status line. Pair hands the caller's shared state holders to
 * client.pairWithPhone, which can update the challenge, claimant, open flag, phone refresh
 * counter, error and busy.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ConnectedPhonesStatus(
    online: Boolean,
    status: AdditionalMemoClaim?,
    current: ConnectChallenge?,
    expired: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    client: MemoClient,
    token: String,
    connection: MemoConnection,
    challengeState: MutableState<ConnectChallenge?>,
    claimant: MutableState<AdditionalMemoClaim?>,
    open: MutableState<Boolean>,
    refreshPhones: MutableIntState,
    error: MutableState<String?>,
) {
    // All five conditions must hold for the Pair button; if any fails, the status text shows
    // instead. For example, a claim with no owner shows the waiting text or the stored error.
    if (online && status != null && status.owner != null && current != null && !expired.value) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                (status.phone?.label ?: tr("Phone ready to connect", "手机已准备好连接")),
                color = secondaryInk,
                fontSize = 16.sp,
                textAlign = TextAlign.End,
                lineHeight = 23.sp,
            )
            Button(
                onClick = {
                    busy.value = true
                    scope.launch {
                        // busy is set to true before this coroutine starts, and the button is
                        // enabled only while busy is false, so a second tap cannot start another
                        // pairing.
                        client.pairWithPhone(current, token, connection, challengeState, claimant, open, refreshPhones, error, busy)
                    }
                },
                enabled = busy.value.not(),
            ) { Text(tr("Pair", "完成配对")) }
        }
    } else {
        Text(
            when {
                // The cases are checked in order: being offline wins over expiry, expiry wins over
                // a stored error, and an error wins over the waiting text.
                online.not() -> tr("Reconnect to Wi-Fi.", "请重新连接 Wi-Fi。")
                expired.value -> tr("This code expired.", "配对码已过期。")
                error.value != null -> error.value.orEmpty()
                else -> tr("Waiting for your phone…", "正在等待手机…")
            },
            color = secondaryInk,
            fontSize = 16.sp,
            textAlign = TextAlign.End,
            lineHeight = 23.sp,
        )
    }
}
