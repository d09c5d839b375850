package app.lorsaza.memo

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Layout metrics supplied by the pairing guide host; null when the card is used on its own.
internal val LocalMemoPairingGuideMetrics =
    staticCompositionLocalOf<MemoPairingGuideMetrics?> { null }

/**
 * Draws one guide step as a rounded card; when a host supplies metrics, its compact setting
 * replaces the compact argument and fixes the card's minimum height and 24dp corners.
 */
@Composable
internal fun PairingGuideCard(
    index: Int,
    title: String,
    modifier: Modifier,
    color: Color,
    compact: Boolean = false,
    content: @Composable () -> Unit
) {
    val metrics = LocalMemoPairingGuideMetrics.current
    // Host metrics win over the argument: metrics.compact false with compact true gives
    // compactCard false.
    val compactCard = metrics?.compact ?: compact
    Surface(
        modifier = modifier.heightIn(
            min = when {
                // A card with no host gets no minimum height, so it wraps its content.
                metrics == null -> 0.dp
                compactCard -> 360.dp
                // Reached only for hosted cards that are not compact, since compactCard is checked
                // first.
                metrics.denseVertical -> 384.dp
                else -> 400.dp
            }
        ),
        shape = RoundedCornerShape(
            if (metrics != null) 24.dp else if (compact) 14.dp else 20.dp
        ),
        color = color
    ) {
        // Passes both the compact argument and the resolved compactCard, which can differ when a
        // host is present.
        MemoPairingGuideCardContent(
            metrics = metrics,
            compact = compact,
            content = content,
            index = index,
            compactCard = compactCard,
            title = title
        )
    }
}
