package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text button row content, with the wording chosen by locale through tr.
 */
class TextSizeButtonLabel(
  private val locale: String,
) : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(textButtonScope: RowScope) {
      Text(text = tr("Text size", "字号", locale))
      
  }
}
