/*
 * Wraps the six pairing-related Compose states in a no-argument function object that passes them
 * all to closePairing when called.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

internal class ClosePairingAction(
    private val pairingRestore: MutableState<MemoDisplay?>,
    private val claim: MutableState<MemoClaim?>,
    private val paired: MutableState<MemoDisplay?>,
    private val pairDialog: MutableState<Boolean>,
    private val pairInput: MutableState<String>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Each call passes the same state holders, so closePairing sees their current values.
     */
    override fun invoke() = closePairing(pairingRestore, claim, paired, pairDialog, pairInput, error)
}
