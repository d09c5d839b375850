/*
 * Row content for Compose that shows the "Disconnect screen" label, handing the locale and both
 * language strings to tr.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class DisconnectLabel(
    private val locale: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(tr("Disconnect screen", "解绑此设备", locale))
    }
}
