/*
 * Reports "wifi" through changeArt only when leaving composition; the Unit key prevents restarts.
 */
package app.lorsaza.memo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
private fun WifiDisposeEffect(changeArt: (String) -> Unit) {
    DisposableEffect(Unit) {
        onDispose { changeArt("wifi") }
    }
}
