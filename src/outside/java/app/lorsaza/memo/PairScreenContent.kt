/*
 * Shows the pairing prompt in a column: a 145dp-tall guide illustration, one explanatory line and
 * one connect action, with every state holder owned by the caller.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.PairScreenContent(
    pairInput: androidx.compose.runtime.MutableState<String>,
    pairDialog: androidx.compose.runtime.MutableState<Boolean>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    pairingRestore: androidx.compose.runtime.MutableState<MemoDisplay?>,
    claim: androidx.compose.runtime.MutableState<MemoClaim?>,
    paired: androidx.compose.runtime.MutableState<MemoDisplay?>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    GuideArt("auth-connection", Modifier.fillMaxWidth().height(145.dp))
    Text(tr("Connect a display to send a Memo.", "连接屏幕后即可发送 Memo。"))
    val connectLabel = tr("Connect a screen", "连接屏幕")
    // Reading busy.value here disables the action while busy and re-enables it on recomposition.
    val enabled = !busy.value
    // Keyed on the pairInput and pairDialog holders, so one PairAction instance survives
    // recompositions until either holder object itself is replaced.
    val pairAction = remember(pairInput, pairDialog) { PairAction(pairingRestore, claim, paired, pairInput, error, pairDialog) }
    MemoAction(connectLabel, enabled, pairAction)
}
