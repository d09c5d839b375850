/*
 * Menu item handler that sets the shared menu state to false, then passes its bound note to edit.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

internal class CloseMenuAndRunAction(
    private val edit: (MemoNote) -> Unit,
    private val note: MemoNote,
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        edit(note)
    }
}
