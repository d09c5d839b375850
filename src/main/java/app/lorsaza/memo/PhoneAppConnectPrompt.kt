/*
 * Draws the empty state for when no display is connected: guide art, a short prompt and a connect
 * action that opens pairing through the state holders passed in.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PhoneAppConnectPrompt(
  private val busy: MutableState<Boolean>,
  private val pairInput: MutableState<String>,
  private val error: MutableState<String?>,
  private val pairDialog: MutableState<Boolean>,
) {
  @Composable
  fun ColumnScope.Content() {
    GuideArt("empty", Modifier.fillMaxWidth().height(177.dp))
    Text(tr("Connect a display to send a Memo.", "连接屏幕后即可发送 Memo。"))
    // The action is disabled while busy is true.
    MemoAction(
      tr("Connect a screen", "连接屏幕"),
      !busy.value,
      remember { PhoneAppOpenPairing(pairInput, error, pairDialog) },
    )
  }
}
