/*
 * Draws the 22 dp scan icon, tinted with Ink, for inviting to one MemoDisplay. As a @Composable ()
 * -> Unit, an instance can be passed directly as slot content.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal class InviteIconContent(
    private val deviceValue: MemoDisplay,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Icon(
            painter = painterResource(R.drawable.memo_pair_scan),
            contentDescription = tr("Invite to %s", "邀请加入 %s").format(deviceValue.name),
            modifier = Modifier.size(22.dp),
            tint = Ink,
        )
    }
}
