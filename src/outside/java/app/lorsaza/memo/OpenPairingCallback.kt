/*
 * Wraps phoneAppOpenPairing as a no-argument function object that holds the pairing dialog's state
 * holders.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

internal class OpenPairingCallback(
    private val pairingRestore: MutableState<MemoDisplay?>,
    private val claim: MutableState<MemoClaim?>,
    private val paired: MutableState<MemoDisplay?>,
    private val pairInput: MutableState<String?>,
    private val error: MutableState<String?>,
    private val pairDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * With an expression body, phoneAppOpenPairing's result must be Unit to satisfy () -> Unit.
     */
    override fun invoke() = phoneAppOpenPairing(
        pairingRestore,
        claim,
        paired,
        pairInput,
        error,
        pairDialog,
    )
}
