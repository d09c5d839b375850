/*
 * Draws the wrapped panel and then, in the theme's error colour, whatever message the shared error
 * state currently holds.
 */
package app.lorsaza.memo

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ErrorPanelContent(
    private val pairPanel: @Composable () -> Unit,
    private val error: MutableState<String?>
) {
    @Composable
    fun Content() {
        pairPanel.invoke()
        // Reading the state during composition makes a new message recompose this content, and
        // null hides the text.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
