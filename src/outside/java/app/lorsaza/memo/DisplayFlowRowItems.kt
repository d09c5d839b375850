/*
 * Emits the memo control buttons into a flow row and turns each click into writes on the shared
 * state holders. With a selected memo it adds two moveMemo buttons that step by -1 and +1, a pause
 * toggle and a text-size button. The settings button is emitted in every case. Labels come from
 * DisplayButtonLabel by locale and by index 0 to 4.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DisplayFlowRowItems(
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
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: FlowRowScope) {
        // With no selected memo, only the settings button is emitted.
        if (selected != null) {
            // Steps by -1 through moveMemo. Both step buttons are disabled when fewer than two ids
            // are active or when important is non-null. For example, with one active id they stay
            // disabled whatever important holds.
            TextButton(
                onClick = {
                    moveMemo(
                        activeIds,
                        important,
                        shownId,
                        arrivingId,
                        currentId,
                        dockSignal,
                        -1,
                    )
                },
                enabled = activeIds.size > 1 && important == null,
            ) { DisplayButtonLabel(locale, 0) }
            // Flips paused and increments dockSignal, so any reader of that counter sees a change
            // even though no value travels with it.
            TextButton(
                onClick = { paused.value = !paused.value; dockSignal.intValue++ },
            ) { DisplayButtonLabel(locale, 1) }
            TextButton(
                onClick = {
                    moveMemo(
                        activeIds,
                        important,
                        shownId,
                        arrivingId,
                        currentId,
                        dockSignal,
                        1,
                    )
                },
                enabled = activeIds.size > 1 && important == null,
            ) { DisplayButtonLabel(locale, 2) }
            // Opens the text-size choice and bumps dockSignal, the same way the pause button does.
            TextButton(
                onClick = { showTextSizes.value = true; dockSignal.intValue++ },
            ) { DisplayButtonLabel(locale, 3) }
        }
        // Selects settings page 2 and clears dock. It raises the language chooser only while
        // MemoLanguage.confirmed is false.
        TextButton(
            onClick = {
                settingsPage.intValue = 2
                dock.value = false
                if (!MemoLanguage.confirmed) chooseLanguage.value = true
            },
        ) { DisplayButtonLabel(locale, 4) }
    }
}
