/*
 * Menu item handler that sets the shared menu state to false, then passes its bound note to show.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

internal class CloseMenuAndShowAction(
    private val show: (MemoNote) -> Unit,
    private val note: MemoNote,
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        show(note)
    }
}
