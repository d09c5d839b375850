/*
 * Supplies the text of a "get a new code" button, with English and Chinese wording handed to
 * displayAppLabel along with the locale.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PairPanelGetCodeText2(
    private val locale: String,
) {
    /**
     * Being an extension on RowScope, this has to be called from row content, for example inside a
     * Button.
     */
    @Composable
    fun RowScope.Content() {
        Text(
            displayAppLabel(
                locale,
                "Get a new code",
                "获取新配对码",
            ),
        )
    }
}
