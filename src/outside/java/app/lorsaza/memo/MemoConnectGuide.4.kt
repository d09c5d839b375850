/*
 * Picks tablet pairing-guide sizing from the measured width and font scale, then hands those
 * metrics to the step content both as an argument and through a composition local. The
 * dense-vertical flag comes from another local, which is false when no ancestor provides it.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Static local, so providing a different value recomposes the whole subtree below the provider.
 */
private val LocalMemoPairingDenseVertical: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

// Tablet layout of the connection steps: picks the pairing metrics from the available width
// and provides them to the pairing content.
@Composable
fun MemoTabletConnectionSteps(
    expired: Boolean,
    modifier: Modifier = Modifier,
    confirmation: (@Composable () -> Unit)? = null,
    cardsOnly: Boolean = false,
    pairing: @Composable () -> Unit
) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val fontScale = LocalDensity.current.fontScale
        // Large fonts need more room: at 900dp, scale 1.3 is wide, but scale 1.6 is not wide until
        // 1100dp.
        val wideLandscape = maxWidth >= 760.dp && (fontScale < 1.5f || maxWidth >= 1100.dp)
        // 1100dp is the one breakpoint: below it the layout is narrow with a 144dp image box, and
        // at or above it the box is 164dp.
        val imageBoxWidth = if (maxWidth >= 1100.dp) 164.dp else 144.dp
        val narrow = maxWidth < 1100.dp
        val metrics = MemoPairingGuideMetrics(
            imageBoxWidth,
            narrow,
            LocalMemoPairingDenseVertical.current
        )
        // Descendants reading the local get the same metrics instance that is passed explicitly.
        CompositionLocalProvider(LocalMemoPairingGuideMetrics provides metrics) {
            MemoTabletConnectionStepsContent(metrics, wideLandscape, pairing, cardsOnly, expired, confirmation)
        }
    }
}
