/*
 * Shows a message, worded by locale through tr, that a confirmation could not be saved. An
 * instance is itself a composable function value, so a caller can pass it wherever no-argument
 * content is expected.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

class OfflineMessage(
  private val locale: String,
) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
      // The polite live region makes accessibility services announce this text when it appears,
      // without interrupting speech already in progress.
      Text(
        text = tr(
          "Couldn’t save your confirmation. Please try again.",
          "无法保存你的确认，请重试。",
          locale,
        ),
        modifier = Modifier
          .padding(12.dp)
          .semantics { liveRegion = LiveRegionMode.Polite },
        color = Ink,
      )

  }
}
