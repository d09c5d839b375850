/*
 * Wraps closePairing and its pairing state holders into a no-argument lambda usable wherever a ()
 * -> Unit callback is expected.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

/**
 * The lambda captures the holders, not their values, so closePairing sees the state current when
 * it runs.
 */
private fun PhoneApp.closePairingAction(
    pairingRestoreDelegate: MutableState<MemoDisplay?>,
    claimDelegate: MutableState<MemoClaim?>,
    pairedDelegate: MutableState<MemoDisplay?>,
    pairDialogDelegate: MutableState<Boolean>,
    pairInputDelegate: MutableState<String>,
    errorDelegate: MutableState<String?>,
): () -> Unit =
    { closePairing(pairingRestoreDelegate, claimDelegate, pairedDelegate, pairDialogDelegate, pairInputDelegate, errorDelegate) }
