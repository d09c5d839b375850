/*
 * Holds the pairing state holders, the coroutine scope and the locale, so that a no-argument
 * callback can start displayAppNewCode. That lets it serve as a () -> Unit onClick without
 * capturing a lambda at the call site.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class PairPanelNewCodeRef2(
    private val client: MemoClient,
    private val pairing: MutableState<MemoPairing?>,
    private val verifier: MutableState<String?>,
    private val pendingOwner: MutableState<SetupClaimStatus?>,
    private val pairingExpired: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val location: MutableState<String>,
    private val zone: MutableState<String>,
    private val city: MutableState<WeatherCity?>,
    private val currentOrientation: State<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val locale: String,
) : () -> Unit {
    /**
     * Each call forwards the same holder objects. Changes that displayAppNewCode makes to pairing,
     * verifier, busy, error and the rest are seen by everything else that holds those states.
     */
    override fun invoke() {
        displayAppNewCode(
            client,
            pairing,
            verifier,
            pendingOwner,
            pairingExpired,
            name,
            location,
            zone,
            city,
            currentOrientation,
            scope,
            busy,
            error,
            locale,
        )
    }
}
