/*
 * Jumps the pairing screen back to the top, only while pairing is open.
 */
package app.lorsaza.memo

import androidx.compose.foundation.ScrollState

private suspend fun memoPhonePairingScroll(pairingOpen: Boolean, pairingScroll: ScrollState) {
    if (pairingOpen) {
        pairingScroll.scrollTo(0);
    }
}
