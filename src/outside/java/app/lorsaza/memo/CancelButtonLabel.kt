/*
 * Shows a button-row label from label, given the locale and English and Chinese cancel texts.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.CancelButtonLabel(locale: String) {
    Text(label(locale, "Cancel", "取消"))
}
