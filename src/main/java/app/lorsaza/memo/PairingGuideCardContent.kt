/*
 * Lays out one numbered step of a pairing guide as a card: a centered header row with the step
 * badge and title sits above body content supplied by the caller. There are two sizing modes. When
 * guide metrics are passed, padding, title size and spacing grow, and the body text style comes
 * from those metrics. Otherwise the compact flag picks between tight and medium sizes.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * small only affects the title size when guide is non-null, while compact only matters when guide
 * is null.
 */
@Composable
internal fun PairingGuideCardContent(
    step: Int,
    title: String,
    compact: Boolean,
    small: Boolean,
    guide: MemoPairingGuideMetrics? = null,
    content: @Composable () -> Unit
) {
    val horizontalPadding = when {
        guide != null -> 20.dp
        compact -> 8.dp
        else -> 13.dp
    }
    val verticalPadding = when {
        // denseVertical only trims the vertical padding. For example, a guide with denseVertical
        // gets 20dp of horizontal padding and 14dp of vertical padding.
        guide?.denseVertical == true -> 14.dp
        guide != null -> 20.dp
        compact -> 8.dp
        else -> 13.dp
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = if (guide != null) {
            // Guide layout spreads the header and body evenly over the card height.
            Arrangement.SpaceEvenly
        } else {
            // Without guide metrics, the header and body get a fixed gap and the whole group is
            // centered vertically.
            Arrangement.spacedBy(
                if (compact) 4.dp else 6.dp,
                Alignment.CenterVertically
            )
        }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (guide != null) 32.dp else 0.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MemoGuideStepNumber(number = step)
            Text(
                text = title,
                color = Color(0xFF193A5C),
                fontSize = if (guide != null) {
                    if (small) 24.sp else 28.sp
                } else {
                    if (compact) 15.sp else 19.sp
                },
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = if (guide != null) {
                    36.sp
                } else {
                    26.sp
                }
            )
        }
        if (guide != null) {
            // Text inside content that sets no style of its own picks up bodyLarge with the
            // guide's body size and line height.
            ProvideTextStyle(
                value = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = guide.bodySize,
                    lineHeight = guide.bodyLineHeight
                )
            ) {
                content()
            }
        } else {
            // Without guide metrics, content inherits the surrounding text style unchanged.
            content()
        }
    }
}
