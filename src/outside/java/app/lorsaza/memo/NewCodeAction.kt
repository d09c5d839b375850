/*
 * Wraps newCode in a no-argument callback, so the pairing, naming, location and time-zone state
 * holders can be handed on as one click handler.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * The lambda captures the holder objects, not their current values, so every call passes the same
 * holders, scope and locale to newCode.
 */
fun newCodeAction(
    client: MemoClient,
    pairing: MutableState<MemoPairing?>,
    verifier: MutableState<String?>,
    pendingOwner: MutableState<SetupClaimStatus?>,
    pairingExpired: MutableState<Boolean>,
    name: MutableState<String>,
    location: MutableState<String>,
    zone: MutableState<String>,
    city: MutableState<WeatherCity?>,
    currentOrientation: State<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    locale: String,
): () -> Unit = 
{
    newCode(
        client, pairing, verifier, pendingOwner, pairingExpired, name,
        location, zone, city, currentOrientation, scope, busy, error, locale,
    )
}
