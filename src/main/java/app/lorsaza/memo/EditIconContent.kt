/*
 * Draws the 21 dp edit icon, tinted with Ink, for one MemoDisplay. The class is itself a
 * @Composable () -> Unit, so an instance can be passed straight into any composable content slot.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal class EditIconContent(
    private val deviceValue: MemoDisplay,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Icon(
            painter = painterResource(R.drawable.memo_edit),
            contentDescription = tr("Edit %s", "编辑 %s").format(deviceValue.name),
            modifier = Modifier.size(21.dp),
            tint = Ink,
        )
    }
}
