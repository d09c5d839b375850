/*
 * Wraps the pairing panel's state holders and a coroutine scope in a no-argument function object,
 * so it can be passed wherever a () -> Unit click callback is expected. Calling it passes every
 * captured value, in constructor order, to displayAppNewCode.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class PairPanelNewCodeRef(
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
     * The MutableState holders are passed, not their values. displayAppNewCode therefore reads and
     * writes the state as it is at click time. currentOrientation arrives as read-only State.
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
