/*
 * Holds layout sizing: a QR side length plus flags, where compact picks the smaller text sizes.
 */
package app.lorsaza.memo

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

data class MemoPairingGuideMetrics(
    val qrSide: Dp,
    val compact: Boolean,
    val denseVertical: Boolean = false,
) {
    /**
     * Compact gives 20 sp body text, otherwise 24 sp.
     */
    val bodySize: TextUnit
        get() = when {
            compact -> 20
            else -> 24
        }.sp

    val captionSize: TextUnit
        get() = when {
            compact -> 18
            else -> 20
        }.sp

    /**
     * Line height stays 8 sp above the body size in both modes: 28 over 20, and 32 over 24.
     */
    val bodyLineHeight: TextUnit
        get() = when {
            compact -> 28
            else -> 32
        }.sp
}
