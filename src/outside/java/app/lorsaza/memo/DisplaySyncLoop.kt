/*
 * Runs the display's sync lifecycle. It first publishes which items of the stored manifest are
 * available from the cache, then follows network changes from connectivity. Each change bumps
 * syncGeneration and records the link, its validation state and a cleared recovery before
 * collectLatest sees it, so these states update even for links that never start a session. A
 * validated link with a pending syncAttempt runs displaySession, which a newer change cancels.
 */
package app.lorsaza.memo

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

suspend fun displaySyncLoop(
    connectivity: DisplayConnectivity,
    manifest: MutableState<MemoSync?>,
    cache: DisplayCache,
    available: MutableState<Set<String>?>,
    displayId: String,
    syncGeneration: MutableLongState,
    syncAttempt: MutableState<DisplaySyncAttempt?>,
    syncLink: MutableState<DisplayLink?>,
    online: MutableState<Boolean?>,
    weatherNetwork: MutableState<String?>,
    recovery: MutableState<DisplayRecovery?>,
    client: MemoClient,
    token: String,
    prefs: SharedPreferences,
    settingsSavedSignal: MutableIntState,
    currentOrientation: State<String>,
    connection: MutableState<MemoConnection?>,
    clockAnchor: MutableState<Pair<Long, Long>?>,
    name: MutableState<String>,
    location: MutableState<String>,
    zone: MutableState<String?>,
    city: MutableState<WeatherCity?>,
    cacheBinding: Long,
    wakeStream: MemoWakeStream,
    receiptStore: MemoDisplayReceipts,
    currentId: MutableState<String?>,
    arrivingId: MutableState<String?>,
    weather: MutableState<MemoWeather?>,
    paused: MutableState<Boolean?>,
    dock: MutableState<Boolean?>,
    pairingComplete: MutableState<Boolean?>,
    receipts: MutableState<List<PendingDisplayReceipt>?>,
    receiptError: MutableState<Boolean?>,
    pairing: MutableState<MemoPairing?>,
    pendingOwner: MutableState<String?>)
{
    // Show the offline library immediately, before any network attempt.
    val cachedManifest = manifest.value
    // A null manifest leaves available untouched until a session loads one.
    if (cachedManifest != null) {
        // The cache lookup runs on the IO dispatcher so it stays off the caller's dispatcher.
        val ready = withContext(Dispatchers.IO) {
            cache.availableFrom(cachedManifest)
        }
        available.value = ready
    }
    connectivity.changes()
        .onEach { link ->
            // A network change starts a new sync generation.
            syncGeneration.longValue += 1
            syncLink.value = link
            online.value = link.validated
            // Recovery state belongs to the previous network, so it is dropped on every change.
            recovery.value = null
        }
        // Only a validated network starts a session; a newer network
        // change cancels the running one.
        .collectLatest { link ->
            val attempt = syncAttempt.value ?: return@collectLatest
            // With a null syncAttempt or an unvalidated link, nothing runs for this change and
            // collection waits for the next one.
            if (!link.validated) return@collectLatest
            // coroutineScope keeps this block suspended until any coroutines started in it finish,
            // so when a newer link arrives they are cancelled together with the session.
            coroutineScope {
                displaySession(
                    client, token, displayId, prefs, online, settingsSavedSignal,
                    currentOrientation, attempt, connectivity, link, syncAttempt,
                    connection, manifest, clockAnchor, name, location, zone, city,
                    recovery, cache, cacheBinding, available, wakeStream, receiptStore,
                    currentId, arrivingId, weather, paused, dock, pairingComplete,
                    syncLink, receipts, receiptError, pairing, pendingOwner)
            }
        }
}
