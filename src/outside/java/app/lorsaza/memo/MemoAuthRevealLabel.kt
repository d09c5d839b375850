/*
 * Shows a Show or Hide label from a shared visibility flag. The RowScope receiver lets it fill
 * row-scoped content slots.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MemoAuthRevealLabel(
    private val visible: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() = Text(if (visible.value) tr("Hide", "隐藏") else tr("Show", "显示"))
}
