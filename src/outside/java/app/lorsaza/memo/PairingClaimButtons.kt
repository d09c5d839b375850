/*
 * Lays out the confirm and cancel buttons for a pairing claim inside a flow row; one busy flag
 * disables both together.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable

private class PairingClaimButtons(
    private val onConfirm: () -> Unit,
    private val busy: Boolean,
    private val onCancel: () -> Unit,
    private val replacement: Boolean
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // A new label object is built on each recomposition from replacement, choosing the prepare
        // or the confirm wording.
        Button(
            onClick = onConfirm,
            enabled = !busy,
            content = PairingClaimConfirmLabel(replacement)
        )

        // The cancel button has no separate lock, so it is only usable when confirm is.
        OutlinedButton(
            onClick = onCancel,
            enabled = !busy
        ) {
            cancelLabel()
        }
    }
}
