/*
 * Shows two parts of a pairing guide: a heading with instruction text asking the user to confirm
 * the connection here after pairing on the phone, and a round numbered badge for the guide's
 * steps. Both texts come from tr in English and Chinese.
 */
package app.lorsaza.memo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

/**
 * The heading drops from 24sp to 22sp when metrics.compact is set. The body stays at 20sp. Neither
 * Text is wrapped, so the caller's layout arranges them.
 */
@Composable
private fun MemoConnectionConfirmationCopy(metrics: MemoPairingGuideMetrics) {
    Text(
        tr("Confirm on this screen", "在此屏幕确认"),
        color = ink,
        fontSize = if (metrics.compact) 22.sp else 24.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 32.sp
    )
    Text(
        tr("After pairing on your phone, confirm the connection here.", "在手机上配对后，请在此处确认连接。"),
        color = secondaryInk,
        fontSize = 20.sp,
        lineHeight = 28.sp
    )
}

@Composable
internal fun MemoGuideStepNumber(number: Int) {
    val density = LocalDensity.current
    // The badge grows with the font scale but never shrinks below 32dp.
    val sizeScale = density.fontScale.coerceAtLeast(1f)
    // For example, a fontScale of 1.3 gives a 41.6dp badge, while 0.85 keeps it at 32dp.
    Box(
        modifier = Modifier
            .size(32.dp * sizeScale)
            .background(brandBlue, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The 17sp digit already grows with the font scale, so the box grows with it. maxLines
        // keeps multi-digit numbers on one line.
        Text(
            number.toString(),
            color = paper,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}
