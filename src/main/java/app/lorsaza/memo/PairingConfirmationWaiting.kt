/*
 * Fills the confirmation area while pairing is pending: a caller-supplied confirmation takes
 * priority, otherwise a status line says whether the code expired or the screen is still waiting.
 */
package app.lorsaza.memo

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal class PairingConfirmationWaiting(
    private val confirmation: @Composable (() -> Unit)?,
    private val expired: Boolean,
    private val metrics: MemoPairingGuideMetrics
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A non-null confirmation replaces the status text entirely, and the early return keeps
        // both from showing at once.
        if (confirmation != null) {
            confirmation()

            return
        }

        Text(
            text = tr(
                if (expired) "This code expired." else "Waiting for your phone…",
                if (expired) "配对码已过期。" else "正在等待手机…"
            ),
            color = SecondaryInk,
            fontSize = (if (metrics.compact) 18 else 20).sp,
            textAlign = TextAlign.End,
            lineHeight = 28.sp
        )
    }
}
