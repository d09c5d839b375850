/*
 * Draws the label of a "new pairing code" button as one Text. tr gets the locale with
 * English and Chinese wording.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PairPanelGetCodeText(
    private val locale: String,
) {
    /**
     * A RowScope extension, so it must be invoked from within a Row-shaped slot such as a button's
     * content.
     */
    @Composable
    fun RowScope.Content() {
        Text(
            tr(
                "Get a new code",
                "获取新配对码",
                locale,
            ),
        )
    }
}
