/*
 * Row content for Compose that shows the "Disconnect screen" label, handing the locale and both
 * language strings to displayAppLabel.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class DisconnectLabel(
    private val locale: String,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(displayAppLabel(locale, "Disconnect screen", "解绑此设备"))
    }
}
