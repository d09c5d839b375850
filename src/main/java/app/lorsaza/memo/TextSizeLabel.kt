/*
 * Shows the memo text size setting and its current value, joined by a middle dot, inside a Row.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun RowScope.TextSizeLabel(
    phoneMemoSizeState: MutableIntState,
) {
    Text("${tr("Memo text size", "Memo 字号")} · ${phoneMemoSizeName(phoneMemoSizeState.intValue)}")
}
