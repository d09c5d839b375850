/*
 * Supplies the label for the pairing confirm button as a row-scoped composable, so an instance can
 * be passed straight to a Button's content.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PairingClaimConfirmLabel(private val replacement: Boolean) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The replacement flag picks both the English and the Chinese phrase, so the two languages
        // stay in step.
        Text(
            tr(
                if (replacement) "Prepare this screen" else "Confirm connection",
                if (replacement) "准备此屏幕" else "确认连接"
            )
        )
    }
}
