/*
 * Click handler that closes a menu by setting its shared Boolean state to false.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

private class CloseMenuAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
