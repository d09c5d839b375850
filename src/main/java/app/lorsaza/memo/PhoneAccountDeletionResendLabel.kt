/*
 * Shows the resend-code label inside a row, switching to a countdown while seconds is above zero.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class PhoneAccountDeletionResendLabel(
    private val seconds: MutableIntState,
) {
    @Composable
    operator fun RowScope.invoke() {
        // For a value of 0 or less, the plain resend text is shown. For 30, the countdown text is
        // shown with 30 in place of %s.
        val label = if (seconds.intValue > 0) {
            String.format(tr("Resend in %s s", "%s 秒后重发"), seconds.intValue)
        } else {
            tr("Resend code", "重新发送")
        }
        Text(label)
    }
}
