/*
 * Draws a faint, fixed-size image in the top-end corner of an enclosing Box, as a decorative layer
 * above the Box's other content.
 */
package app.lorsaza.memo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

private class WatermarkOverlay(
    private val watermark: Painter
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) = with(scope) {
        // A null contentDescription keeps accessibility services from announcing it. Alpha 0.15
        // keeps it faint, and Fit scales the painter to sit whole inside the 64dp square without
        // cropping.
        Image(
            painter = watermark,
            contentDescription = null,
            modifier = Modifier
                .align(alignment = Alignment.TopEnd)
                .padding(top = 14.dp, end = 16.dp)
                .size(size = 64.dp),
            contentScale = ContentScale.Fit,
            alpha = 0.15f
        )
    }
}
