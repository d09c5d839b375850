/*
 * Renders the given confirm string as row text, unchanged, with no locale lookup.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ConfirmText(confirm: String) {
    Text(confirm)
}
