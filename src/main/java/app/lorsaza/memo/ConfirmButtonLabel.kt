/*
 * Shows the given confirm text as a plain label inside a button row.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ConfirmButtonLabel(confirm: String) {
    Text(confirm)
}
