/*
 * Wraps the control row in an elevated surface. The class implements an AnimatedVisibilityScope
 * extension lambda, which is the content shape AnimatedVisibility expects. When invoked, it draws
 * a Surface and, inside it, invokes a new DisplayActiveRow built from the same constructor values.
 */
package app.lorsaza.memo

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class DisplayAnimatedSurface(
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
) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Depth comes from the 5 dp shadow alone. Tonal elevation is 0 dp, so Material3 adds no
        // tonal color overlay to the paper color.
        Surface(
            color = paper, shape = memoCorner,
            shadowElevation = 5.dp, tonalElevation = 0.dp,
        ) {
            // A new DisplayActiveRow is built on each recomposition. It only stores references,
            // and the state objects it receives are the caller's own.
            DisplayActiveRow(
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
            )()
        }
    }
}
