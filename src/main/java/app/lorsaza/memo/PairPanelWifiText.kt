/*
 * Draws the label of a Wi-Fi connect button as one Text. The wording comes from tr,
 * given both English and Chinese strings.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PairPanelWifiText(
    private val locale: String,
) {
    /**
     * Declared on RowScope, so it can only be called inside row content, such as a Button's
     * content lambda.
     */
    @Composable
    fun RowScope.Content() {
        Text(
            tr("Connect to Wi-Fi", "连接 Wi-Fi", locale),
        )
    }
}
