/*
 * Draws the pairing panel, a titled card whose body is chosen from caller-owned state holders in a
 * fixed order: an offline message, then an expiry or error message with a button to start over,
 * then a spinner while no challenge exists, and finally the QR image, the grouped code and an
 * optional expiry time. The card keeps no state of its own; the New code button writes back into
 * the same holders it reads, and busyState only enables or disables that button.
 */
package app.lorsaza.memo

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
internal fun PairingCard(
    modifier: Modifier,
    pairingScroll: ScrollState,
    online: Boolean,
    errorState: MutableState<String?>,
    challengeState: MutableState<ConnectChallenge?>,
    refreshCodeState: MutableIntState,
    qrSize: Dp,
    short: Boolean,
    zone: String,
    expiredState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    Surface(
        modifier = modifier,
        shape = MemoCorner,
        color = Paper,
        shadowElevation = 2.dp
    ) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(pairingScroll).padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically)
        ) {
            Text(tr("2  Pair this screen", "2  配对此设备"), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)

            // Read once so the null check and every later field access in this pass see the same
            // challenge.
            val challenge = challengeState.value
            // Branch order matters: being offline hides an error, and an expired flag or an error
            // hides a challenge that is still present, so a stale QR is not shown once either is
            // set.
            if (!online) {
                Text(tr("Reconnect to Wi-Fi.", "请重新连接 Wi-Fi。"), textAlign = TextAlign.Center)
            } else if (expiredState.value || errorState.value != null) {
                // A specific error message takes priority over the generic expired text.
                Text(errorState.value ?: tr("This code expired.", "配对码已过期。"), textAlign = TextAlign.Center)

                // Clearing the challenge and bumping the counter requests a fresh code
                TextButton(
                    onClick = {
                        errorState.value = null
                        challengeState.value = null
                        refreshCodeState.intValue++
                    },
                    enabled = !busyState.value
                ) {
                    Text(tr("New code", "新配对码"))
                }
            } else if (challenge == null) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp))
            } else {
                // Keyed on the QR payload, so the bitmap is rebuilt only when the payload changes
                // and not on every recomposition.
                val qrBitmap = remember(challenge.code.qr) { qrBitmap(challenge.code.qr).asImageBitmap() }

                Text(tr("On the phone's Home tab, tap +.", "在手机首页点击 +。"), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)

                Image(
                    bitmap = qrBitmap,
                    contentDescription = tr("Pairing QR code", "配对二维码"),
                    modifier = Modifier.size(qrSize)
                )

                // Splits the code into groups of four for reading; for example "ABCD1234EF"
                // becomes "ABCD 1234 EF", and the last group may be shorter.
                val pairingCode = challenge.code.code.chunked(4).joinToString(" ")
                Text(
                    text = pairingCode,
                    color = BrandBlue,
                    fontSize = if (short) 20.sp else 26.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold
                )

                Text(tr("Enter or scan the pairing code.", "输入或扫描配对码。"), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)

                // On short screens the expiry line is dropped to save height.
                if (!short) {
                    // expiresAt must be ISO-8601 instant text and zone a valid zone id, or
                    // Instant.parse or ZoneId.of throws during composition; an instant falling at
                    // 14:05 in that zone shows as "2:05 PM".
                    val formatted = Instant.parse(challenge.code.expiresAt)
                        .atZone(ZoneId.of(zone))
                        .format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
                    // Both translated templates hold a single %s slot for the formatted time.
                    Text(String.format(tr("Expires at %s", "%s 到期"), formatted), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
