/*
 * Builds a no-argument callback that forwards the captured pairing, naming, location, orientation,
 * busy and error state to newCode, so a button can trigger it without holding these values itself.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal fun newCodeAction(
    client: MemoClient,
    pairing: MutableState<MemoPairing>,
    verifier: MutableState<String?>,
    pendingOwner: MutableState<SetupClaimStatus?>,
    pairingExpired: MutableState<Boolean>,
    name: MutableState<String>,
    location: MutableState<String?>,
    zone: MutableState<String?>,
    city: MutableState<WeatherCity?>,
    currentOrientation: State<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    locale: String,
): () -> Unit = {
    newCode(client, pairing, verifier, pendingOwner, pairingExpired, name, location, zone, city, currentOrientation, scope, busy, error, locale)
}
