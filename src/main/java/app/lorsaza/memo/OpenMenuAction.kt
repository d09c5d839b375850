/*
 * Click handler that opens a menu by setting its shared Boolean state to true.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

private class OpenMenuAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
