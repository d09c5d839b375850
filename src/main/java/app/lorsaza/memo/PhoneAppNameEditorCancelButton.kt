/*
 * Shows a 取消 button that closes the name editor by setting its flag to false, and disables it
 * while busy is true.
 */
package app.lorsaza.memo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PhoneAppNameEditorCancelButton(
    private val nameEditor: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    @Composable operator fun invoke() {
        // remember has no keys here, so the lambda captures this nameEditor holder once and reuses
        // it.
        val cancel = remember { { nameEditor.value = false } }
        TextButton(onClick = cancel, enabled = !busy.value) { Text("取消", maxLines = 1, softWrap = false) }
    }
}
