/*
 * Renders the lines that sit under the pairing QR code: a prompt, the pairing code in large
 * monospace type, and the code's expiry time. Sizes come from the guide metrics, with compact
 * layouts using a smaller code font.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal class PairPanelGuideSlots(
    private val guide: MemoPairingGuideMetrics,
    private val value: MemoPairing,
    private val locale: String,
    private val zone: MutableState<String>,
) {
    /**
     * The code line uses chunked(4), so a nine-character code ABCD1234X shows as ABCD 1234 X, with
     * the last group shorter.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(
            tr("Or enter this code in the app", "也可在手机应用中输入此配对码", locale),
            color = SecondaryInk,
            fontSize = guide.bodySize,
            lineHeight = guide.bodyLineHeight,
            textAlign = TextAlign.Center,
        )
        // Code shown in groups of four characters
        Text(
            text = value.code.chunked(4).joinToString(" "),
            color = BrandBlue,
            fontSize = if (guide.compact) 32.sp else 36.sp,
            lineHeight = 42.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 3.sp,
            textAlign = TextAlign.Center,
        )
        // Instant.parse needs an ISO-8601 instant and throws on other text, and ZoneId.of throws
        // on an unknown zone id. The pattern is fixed to Locale.US, so 15:05 in the chosen zone
        // prints as 3:05 PM in either language.
        val expires = Instant.parse(value.expiresAt)
            .atZone(ZoneId.of(zone.value))
            .format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
        // Both label variants carry one %s, so the formatted time fits whichever string
        // tr returns.
        Text(
            text = String.format(
                tr("Expires at %s", "配对码 %s 到期", locale),
                expires,
            ),
            color = SecondaryInk,
            fontSize = guide.captionSize,
            lineHeight = 28.sp,
            textAlign = TextAlign.Center,
        )
    }
}
