/*
 * Draws the pairing panel and then, when one is set, the current error message in the theme's
 * error colour.
 */
package app.lorsaza.memo

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ErrorBanner(pairPanel: @Composable () -> Unit, error: MutableState<String?>) {
    pairPanel()
    val message = error.value
    // A null value means there is no error, so only the panel is shown.
    if (message != null) {
        Text(message, color = MaterialTheme.colorScheme.error)
    }
}
