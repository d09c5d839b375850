package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text button row content, worded by locale through tr.
 */
class NextButtonLabel(
  private val locale: String,
) : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(textButtonScope: RowScope) {
      Text(text = tr("Next", "下一条", locale))
  }
}
