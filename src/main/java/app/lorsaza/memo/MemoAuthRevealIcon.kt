/*
 * Draws the password visibility icon, taking both the drawable and its accessibility description
 * from one shared flag.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal class MemoAuthRevealIcon(
    private val visible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Reading visible.value during composition redraws the icon when the flag flips. Both
        // arguments test the same value, so picture and description always match.
        Icon(
            painterResource(if (visible.value) R.drawable.memo_proto_visibility else R.drawable.memo_proto_hidden),
            if (visible.value) tr("Hide password", "隐藏密码") else tr("Show password", "显示密码"),
            Modifier.size(19.dp),
            SecondaryInk
        )
    }
}
