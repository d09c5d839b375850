/*
 * Localized label for the new-code button, with its font size taken from the guide's body size.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.NewCodeButtonLabel(guide: MemoPairingGuideMetrics) {
    Text(
        text = tr("Get a new code", "获取新配对码"),
        fontSize = guide.bodySize,
    )
}
