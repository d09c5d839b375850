/*
 * Row content for Compose that passes the locale, an English and a Chinese "Done" string to
 * displayAppLabel and shows the result as Text.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class DoneLabel(
    private val locale: String,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(displayAppLabel(locale, "Done", "完成"))
    }
}
