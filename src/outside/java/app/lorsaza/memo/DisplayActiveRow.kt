/*
 * Lays out the memo control buttons in a wrapping row. The class is itself a composable lambda, so
 * a caller invokes an instance to emit a centered FlowRow. It passes every memo value and UI state
 * holder unchanged to DisplayFlowRowItems, which builds the buttons.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own. The MutableState fields are shared with the caller, so clicks further
 * down write straight back into the caller's state.
 */
internal class DisplayActiveRow(
    private val selected: MemoNote?,
    private val activeIds: List<String>,
    private val important: String?,
    private val shownId: String?,
    private val arrivingId: MutableState<String?>,
    private val currentId: MutableState<String?>,
    private val dockSignal: MutableIntState,
    private val locale: String,
    private val paused: MutableState<Boolean>,
    private val showTextSizes: MutableState<Boolean>,
    private val settingsPage: MutableIntState,
    private val dock: MutableState<Boolean>,
    private val chooseLanguage: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The 6 dp horizontal padding keeps wrapped buttons off the row's edges, and centered
        // arrangement balances a partly filled last line.
        FlowRow(
            modifier = Modifier.padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            // Invoked with this, the FlowRowScope, because DisplayFlowRowItems is a FlowRowScope
            // extension lambda and needs the row as its receiver.
            DisplayFlowRowItems(
                selected = selected,
                activeIds = activeIds,
                important = important,
                shownId = shownId,
                arrivingId = arrivingId,
                currentId = currentId,
                dockSignal = dockSignal,
                locale = locale,
                paused = paused,
                showTextSizes = showTextSizes,
                settingsPage = settingsPage,
                dock = dock,
                chooseLanguage = chooseLanguage,
            )(this)
        }
    }
}
