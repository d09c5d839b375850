/*
 * Builds a centered pairing guide column with three slots: a description text, a caller-supplied
 * QR composable and a caller-supplied footer. All sizes come from an optional metrics value held
 * in a composition local, and fixed defaults apply when none is provided. The description and
 * footer minimum heights grow with the system font scale but never shrink below their base values,
 * so the slots keep a steady height as their content changes.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

// Optional sizing overrides for the pairing guide; null means the default sizes.
private val LocalMemoPairingGuideMetrics: ProvidableCompositionLocal<MemoPairingGuideMetrics?> =
    staticCompositionLocalOf { null }

// Lays out the description, the QR area and the footer of the pairing guide.
@Composable
fun MemoPairingGuideSlots(
    description: String,
    qr: @Composable () -> Unit,
    footer: @Composable ColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    // Null here means no provider is in scope, so every size below falls back to its hard-coded
    // default.
    val compactMetrics = LocalMemoPairingGuideMetrics.current
    val bodyFontSize = compactMetrics?.bodySize ?: 17.sp
    val bodyLineHeight = compactMetrics?.bodyLineHeight ?: 25.sp
    // Because the scale only ever increases the height, the slot is always at least 32dp: a font
    // scale of 1.3 gives 41.6dp, while 0.85 still gives 32dp.
    val descriptionSlotHeight = 32.dp * density.fontScale.coerceAtLeast(1f)
    // Only an explicit denseVertical of true tightens the gap, and null metrics count as not
    // dense.
    val qrToFooterGap = if (compactMetrics?.denseVertical == true) 4.dp else 8.dp
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(qrToFooterGap),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = descriptionSlotHeight),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = description,
                color = SecondaryInk,
                fontSize = bodyFontSize,
                textAlign = TextAlign.Center,
                lineHeight = bodyLineHeight,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = compactMetrics?.qrSide ?: 132.dp),
            contentAlignment = Alignment.Center,
        ) {
            qr()
        }
        // Footer text inherits the same size and line height as the description.
        val textStyle = MaterialTheme.typography.bodyMedium.copy(
            fontSize = bodyFontSize,
            lineHeight = bodyLineHeight,
        )
        ProvideTextStyle(textStyle) {
            // compact is tested before denseVertical, so compact metrics get 92dp even when dense;
            // non-compact metrics get 104dp if dense and 112dp otherwise.
            val footerMinHeight = if (compactMetrics == null || compactMetrics.compact) 92.dp else if (compactMetrics.denseVertical) 104.dp else 112.dp
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = footerMinHeight * density.fontScale.coerceAtLeast(1f)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            ) {
                // Footer children are spaced 4dp apart and centered vertically within the minimum
                // height.
                footer()
            }
        }
    }
}
