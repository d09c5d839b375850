/*
 * Renders the text below the QR code: a prompt, the pairing code in monospace split into groups
 * for reading, and the code's expiry time in the given zone.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun ColumnScope.PairingCodeFooter(
    guide: MemoPairingGuideMetrics,
    current: ConnectChallenge,
    zone: String,
) {
    Text(
        tr("Or enter this code in the app", "也可在 App 中输入以下配对码"),
        color = secondaryInk,
        fontSize = guide.bodySize,
        textAlign = TextAlign.Center,
        lineHeight = guide.bodyLineHeight,
    )
    // chunked(4) splits the code into groups of four, and the last group may be shorter. For
    // example, ABCD1234EF becomes ABCD 1234 EF.
    Text(
        current.code.code
            .chunked(4)
            .joinToString(" "),
        color = brandBlue,
        fontSize = 28.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 3.sp,
        textAlign = TextAlign.Center,
        lineHeight = 35.sp,
    )
    // expiresAt must be an ISO-8601 instant and zone a valid zone ID, or parse and ZoneId.of throw
    // during composition. The time prints in 12-hour US form, such as 3:05 PM.
    val expires =
        Instant.parse(current.code.expiresAt)
            .atZone(ZoneId.of(zone))
            .format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
    Text(
        String.format(tr("Expires at %s", "%s 到期"), expires),
        color = secondaryInk,
        fontSize = guide.captionSize,
        textAlign = TextAlign.Center,
        lineHeight = 23.sp,
    )
}
