/*
 * Labels a text button's row content Pause or Resume, worded by locale through tr, from a shared
 * boolean state that the caller owns and flips.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PauseButtonLabel(
  private val pausedDelegate: MutableState<Boolean>,
  private val locale: String,
) : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(textButtonScope: RowScope) {
      // Reading value during composition makes the label recompose when the state changes.
      val paused = pausedDelegate.value
      Text(
        text = if (paused) tr("Resume", "继续播放", locale) else tr("Pause", "暂停", locale),
      )
  }
}
