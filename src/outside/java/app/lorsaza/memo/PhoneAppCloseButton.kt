/*
 * Renders a text button that closes the name editor by setting nameEditor to false; it stays
 * disabled while busy is true.
 */
package app.lorsaza.memo

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PhoneAppCloseButton(
    private val nameEditor: MutableState<Boolean>,
    private val busy: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = { nameEditor.value = false },
            enabled = !busy.value
        ) {}
    }
}
