/*
 * Cancel button for the room editor: a click closes the editor by clearing roomEditor and drops
 * any shown error, and the button is disabled while busy holds true.
 */
package app.lorsaza.memo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class PhoneAppCancelButton(
    private val roomEditor: MutableState<MemoDisplay?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = TextButton(
        enabled = !busy.value,
        onClick = {
            roomEditor.value = null
            error.value = null
        },
    ) {
        Text(stringResource(R.string.memo_cancel))
    }
}
