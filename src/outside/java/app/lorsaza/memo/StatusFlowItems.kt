/*
 * Fills a flow row with up to two raised paper cards in the memoCorner shape. The status card
 * takes time, date, temperature, weather line and the clock state, which this class only passes
 * through. The offline card takes the locale.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

class StatusFlowItems(
  private val showStatus: Boolean,
  private val showOffline: Boolean,
  private val time: String,
  private val date: String,
  private val temperature: String,
  private val weatherLine: @Composable () -> Unit,
  private val clockDelegate: MutableState<Boolean>,
  private val locale: String,
) : @Composable (FlowRowScope) -> Unit {
  @Composable
  override operator fun invoke(flowRowScope: FlowRowScope) {
      // Each flag is checked on its own, so both cards, one card or none may appear; when both
      // show, the status card comes first.
      if (showStatus) {
        Surface(
          shape = memoCorner,
          color = paper,
          shadowElevation = 3.dp,
        ) { StatusSurfaceContent(time, date, temperature, weatherLine, clockDelegate) }
      }
      // The offline card uses the same shape, color and elevation as the status card.
      if (showOffline) {
        Surface(
          shape = memoCorner,
          color = paper,
          shadowElevation = 3.dp,
        ) { OfflineSurfaceContent(locale) }
      }

  }
}
