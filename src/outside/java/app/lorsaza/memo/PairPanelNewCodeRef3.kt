/*
 * Turns a group of pairing-panel states and a coroutine scope into a plain () -> Unit. When
 * invoked, it asks displayAppNewCode for a fresh code and passes along all fourteen captured
 * arguments in declaration order.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class PairPanelNewCodeRef3(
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
     * Only references are stored, so every call works on the live states. The scope that
     * displayAppNewCode receives is the one given at construction, and its lifetime governs any
     * work launched there.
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
