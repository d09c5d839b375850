/*
 * Restores the cached display replica, publishes it to Compose state, then drives syncing from
 * connectivity changes. The cache is read on the IO dispatcher, and the result is dropped by
 * cancellation if the connection token changed meanwhile. The restored manifest, available keys
 * and retention data are written in one snapshot. A pending replacement acknowledgement is cleared
 * once the restored data matches it. Each connectivity change is first recorded by
 * memoDisplayConnectivityChange and then handled by memoDisplaySyncLoop. A newer change cancels
 * the loop still running for an older one.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onEach

/**
 * Call this only while connection.value carries this token. Otherwise it ends with
 * CancellationException after the cache read and publishes nothing.
 */
internal suspend fun memoDisplaySyncStart(
    token: String,
    binding: MemoConnection,
    replacementAckPreferences: SharedPreferences,
    connectivity: DisplayConnectivity,
    syncHealth: MutableState<MemoSyncHealth>,
    cache: DisplayCache,
    connection: MutableState<MemoConnection?>,
    manifest: MutableState<MemoSync?>,
    available: MutableState<Set<String>>,
    confirmableKeys: MutableState<Set<String>?>,
    retainedUntil: MutableState<Map<String, Long>>,
    replacementPendingAck: MutableState<MemoReplacementPendingAck?>,
    displayId: String,
    syncGeneration: MutableLongState,
    syncAttempt: MutableState<DisplaySyncAttempt?>,
    syncLink: MutableState<DisplayLink?>,
    online: MutableState<Boolean>,
    weatherNetwork: MutableState<String?>,
    recovery: MutableState<DisplayRecovery?>,
    client: MemoClient,
    prefs: SharedPreferences,
    receiptSyncSignal: MutableIntState,
    settingsSavedSignal: MutableIntState,
    currentOrientation: State<String>,
    now: MutableLongState,
    clockAnchor: MutableState<Pair<Long, Long>>,
    cacheBinding: Long,
    name: MutableState<String>,
    location: MutableState<String>,
    zone: MutableState<String>,
    city: MutableState<WeatherCity?>,
    wakeStream: MemoWakeStream,
    deviceEditor: MutableState<DeviceEditor>,
    receiptStore: MemoDisplayReceipts,
    currentId: MutableState<String?>,
    arrivingId: MutableState<String?>,
    weather: MutableState<MemoWeather?>,
    paused: MutableState<Boolean>,
    dock: MutableState<Boolean>,
    pairingComplete: MutableState<Boolean>,
    receipts: MutableState<List<PendingDisplayReceipt>>,
    receiptError: MutableState<Boolean>,
    pairing: MutableState<MemoPairing?>,
    pendingOwner: MutableState<SetupClaimStatus?>,
    pairingExpired: MutableState<Boolean>,
    locale: String,
    error: MutableState<String?>,
    settingsPage: MutableIntState,
    step: MutableIntState,
    manualZone: MutableState<Boolean>,
    brightness: MutableFloatState,
    volume: MutableFloatState,
    sound: MutableState<Boolean>,
    clock: MutableState<Boolean>,
    clock24: MutableState<Boolean>,
    voiceEnabled: MutableState<Boolean>,
    quietHours: MutableState<Boolean>,
    showWeather: MutableState<Boolean>,
    networkWeather: MutableState<Boolean>,
    textSizeIndex: MutableIntState,
    dateFormat: MutableIntState,
    fahrenheit: MutableState<Boolean>,
    interval: MutableIntState,
    transition: MutableState<String>,
    newest: MutableState<Boolean>,
    standbyClock: MutableState<Boolean>,
    keepAwake: MutableState<Boolean>,
    boot: MutableState<Boolean>,
) {
    // The timestamp comes from the monotonic clock, so wall-clock adjustments do not affect it.
    syncHealth.value = syncHealth.value.foreground(SystemClock.elapsedRealtime())
    // The restored value holds the manifest in first, the available key set in second and optional
    // retention data in third.
    val restored = withContext(Dispatchers.IO) {
        readRestoredReplica(cache, binding)
    }
    // The connection may have been replaced while the cache was being read.
    if (connection.value?.token != token) {
        // Throwing CancellationException makes the calling coroutine treat a stale start as
        // cancellation rather than as a failure.
        throw CancellationException("Display connection changed")
    }
    // Publish the restored replica state atomically.
    Snapshot.withMutableSnapshot {
        // Writing in one mutable snapshot means readers never see the new manifest alongside the
        // old available set.
        manifest.value = restored.first
        available.value = restored.second
        // When no retention data was restored, confirmableKeys becomes null and retainedUntil
        // becomes an empty map.
        confirmableKeys.value = restored.third?.confirmableKeys
        retainedUntil.value = restored.third?.retainedUntil ?: emptyMap()
    }
    // Because of short-circuiting, the preferences are only edited when the acknowledgement
    // matches. The in-memory value is cleared only if the synchronous commit returned true, so a
    // failed write leaves both copies pending.
    if (memoReplacementAckMatches(replacementPendingAck.value, binding, restored.first, restored.second) &&
        replacementAckPreferences.edit().remove("pending").commit()
    ) {
        replacementPendingAck.value = null
    }
    // onEach updates link, health and online state for every change before collectLatest starts a
    // loop. Because collectLatest cancels the previous memoDisplaySyncLoop, only one loop runs at
    // a time.
    connectivity.changes()
        .onEach { change ->
            updateDisplaySync(
                displayId, syncGeneration, syncAttempt, syncLink, syncHealth, online,
                weatherNetwork, recovery, change,
            )
        }
        .collectLatest { change ->
            probeDisplayLink(
                change, syncAttempt, client, token, displayId, prefs, binding, replacementAckPreferences, cache,
                receiptSyncSignal, settingsSavedSignal, currentOrientation, connectivity, connection, syncHealth,
                manifest, online, confirmableKeys, retainedUntil, now, syncLink, clockAnchor, recovery,
                cacheBinding, available, replacementPendingAck, name, location, zone, city, wakeStream,
                deviceEditor, receiptStore, currentId, arrivingId, weather, paused, dock, pairingComplete,
                receipts, receiptError, pairing, pendingOwner, pairingExpired, locale, error, settingsPage, step,
                manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather,
                networkWeather, textSizeIndex, dateFormat, fahrenheit, interval, transition, newest,
                standbyClock, keepAwake, boot,
            )
        }
}
