/*
 * Renders the pairing screen's main area in one of four states: an offline notice, an error or
 * expiry message with a retry button, a loading spinner, or a QR code with instructions. The state
 * holders are passed in and changed only by the retry button, and incrementing refreshCode is the
 * signal for new code to be requested. All sizes come from LocalMemoPairingGuideMetrics.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
private fun ConnectedPhonesContent(
    online: Boolean,
    error: MutableState<String?>,
    challenge: MutableState<ConnectChallenge?>,
    refreshCode: MutableIntState,
    current: ConnectChallenge?,
    expired: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    zone: String,
) {
    // checkNotNull throws IllegalStateException unless an enclosing composition has provided the
    // metrics.
    val metrics = checkNotNull(LocalMemoPairingGuideMetrics.current)
    // Branch order sets priority: being offline hides everything else, and an error or expiry
    // hides a challenge that is still present in current.
    when {
        !online -> Text(
            text = tr("Reconnect to Wi-Fi.", "请重新连接 Wi-Fi。"),
            fontSize = metrics.bodySize,
            textAlign = TextAlign.Center,
        )
        // When both are set, the error text is shown instead of the expiry message.
        expired.value || error.value != null -> {
            Text(
                text = error.value
                    ?: tr("This code expired.", "配对码已过期。"),
                fontSize = metrics.bodySize,
                lineHeight = metrics.bodyLineHeight,
                textAlign = TextAlign.Center,
            )
            // Retry stays disabled while busy is true.
            TextButton(
                enabled = !busy.value,
                onClick = {
                    // Drop the stale challenge and request a new code
                    error.value = null
                    challenge.value = null
                    refreshCode.intValue += 1
                },
            ) {
                MemoRetryLabel(metrics)
            }
        }
        // A null challenge with no error or expiry is treated as still loading.
        current == null -> CircularProgressIndicator(modifier = Modifier.size(28.dp))
        else -> {
            // Keyed on the QR string, so the bitmap is rebuilt only when the code changes, not on
            // every recomposition.
            val image = remember(current.code.qr) {
                qrBitmap(current.code.qr).asImageBitmap()
            }
            MemoPairingGuideSlots(
                instruction = tr(
                    "In the app: Home → + → Scan QR code.",
                    "在 App 中：主页 → + → 扫描二维码。",
                ),
                image = {
                    MemoPairingGuideImage(
                        image = image,
                        metrics = metrics,
                    )
                },
                text = {
                    MemoPairingGuideText(
                        metrics = metrics,
                        challenge = current,
                        zone = zone,
                    )
                },
            )
        }
    }
}
