/*
 * Builds a text button around caller-supplied content that closes the text-size dialog by setting
 * its shared flag to false.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MemoPhoneTextSizeDismissButton(textSizeDialog: MutableState<Boolean>, content: @Composable RowScope.() -> Unit) {
    TextButton(onClick = { textSizeDialog.value = false }, content = content)
}
