/*
 * Fills a button's row with a label followed by a plus or minus sign. Reading expanded.value makes
 * the sign recompose when the state flips.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

/**
 * This only reads expanded and never changes it.
 */
@Composable
internal fun RowScope.ReminderOptionsButtonContent(expanded: MutableState<Boolean>) {
    Text(tr("Reminder options", "提醒选项"))
    Spacer(Modifier.width(8.dp))
    // Sign is hidden from accessibility services.
    Text(
        text = if (expanded.value) "−" else "+",
        modifier = Modifier.clearAndSetSemantics {},
    )
}
