/*
 * Renders a row's cancel caption from label, given the locale and English and Chinese wording.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.CancelText(locale: String) {
    Text(label(locale, "Cancel", "取消"))
}
