/*
 * Labels the password toggle with the action it performs, switching text as visible flips; the
 * RowScope receiver limits calls to Row content.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.PasswordToggleLabel(visible: MutableState<Boolean>) {
    Text(if (visible.value) tr("Hide password", "隐藏密码") else tr("Show password", "显示密码"))
}
