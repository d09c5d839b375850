/*
 * Ends the display's connection on the server, then resets the local connection state through
 * replaceConnection. It does nothing when there is no current token. The server step must finish
 * first: only a successful DELETE or a 401 reply lets control reach the local reset, so any other
 * failure leaves every passed state unchanged.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.jallador.core.ApiException
import kotlin.Pair
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.text.Charsets

internal suspend fun resetDisplayConnection(
    client: MemoClient,
    connectionState: MutableState<MemoConnection?>,
    cache: DisplayCache,
    receiptStore: MemoDisplayReceipts,
    prefs: SharedPreferences,
    manifestState: MutableState<MemoSync?>,
    availableState: MutableState<Set<String>>,
    currentIdState: MutableState<String?>,
    arrivingIdState: MutableState<String?>,
    clockAnchorState: MutableState<Pair<Long, Long>>,
    weatherState: MutableState<MemoWeather?>,
    pausedState: MutableState<Boolean>,
    dockState: MutableState<Boolean>,
    pairingCompleteState: MutableState<Boolean>,
    recoveryState: MutableState<DisplayRecovery?>,
    syncAttemptState: MutableState<DisplaySyncAttempt?>,
    syncLinkState: MutableState<DisplayLink?>,
    onlineState: MutableState<Boolean>,
    receiptsState: MutableState<List<PendingDisplayReceipt>>,
    receiptErrorState: MutableState<Boolean>,
    pairingState: MutableState<MemoPairing?>,
    pendingOwnerState: MutableState<SetupClaimStatus?>,
    replacementAckPreferences: SharedPreferences?,
    replacementPendingAckState: MutableState<MemoReplacementPendingAck?>,
    confirmableKeysState: MutableState<Set<String>?>,
    retainedUntilState: MutableState<Map<String, Long>>,
    pairingExpiredState: MutableState<Boolean>,
    syncHealthState: MutableState<MemoSyncHealth>,
    locale: String,
    errorState: MutableState<String?>,
) {
    // A null connection, or a connection without a token, means there is nothing to end, so the
    // function returns before sending any request.
    val token = connectionState.value?.token ?: return
    try {
        val bytes = client.response("display/connection", "DELETE", null, token)
        // The body is read as UTF-8 JSON and must contain a "data" key. getValue throws if that
        // key is missing, and the error is not an ApiException, so it propagates and skips the
        // local reset.
        val data = client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
        // The decoded value is not kept; this step only requires that "data" be a JSON object.
        client.json.decodeFromJsonElement(JsonObject.serializer(), data)
    } catch (error: ApiException) {
        // A connection the server no longer knows (401) is still replaced locally.
        if (error.status != 401) throw error
    }
    replaceConnection(connectionState, replacementAckPreferences, client, prefs, cache, receiptStore, replacementPendingAckState, manifestState, availableState, currentIdState, arrivingIdState, clockAnchorState, weatherState, pausedState, dockState, pairingCompleteState, recoveryState, syncAttemptState, syncLinkState, onlineState, confirmableKeysState, retainedUntilState, receiptsState, receiptErrorState, pairingState, pendingOwnerState, pairingExpiredState, syncHealthState, locale, errorState, null)
}
