/*
 * Wraps openPairing as a plain no-argument callback, holding the six pairing-related state holders
 * it needs so callers need not pass them.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

class OpenPairingAction(
    private val pairingRestore: MutableState<MemoDisplay?>,
    private val claim: MutableState<MemoClaim?>,
    private val paired: MutableState<MemoDisplay?>,
    private val pairInput: MutableState<String>,
    private val error: MutableState<String>,
    private val pairDialog: MutableState<Boolean>,
) : () -> Unit {

    /**
     * Forwards the stored holders to openPairing in a fixed order; that order must match
     * openPairing's parameters.
     */
    override fun invoke() {
        openPairing(
            pairingRestore,
            claim,
            paired,
            pairInput,
            error,
            pairDialog,
        )
    }
}
