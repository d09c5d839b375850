/*
 * Gates and forwards a display-link probe: DisplaySyncAttemptCoroutine receives the client, token,
 * preferences, cache and every Compose state holder the display screen shares, so the probe writes
 * its results straight into that state. The caller supplies the holders, and this function reads
 * only syncAttempt and the link's canProbe flag; everything else is passed through unchanged.
 * Because the call sits inside coroutineScope, the caller stays suspended until the whole probe,
 * including any work it starts in that scope, has finished.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

// Probes a link in its own child scope, but only while a sync attempt is active and the
// link allows probing.
internal suspend fun probeDisplayLink(link: DisplayLink, syncAttempt: MutableState<DisplaySyncAttempt?>, client: MemoClient, token: String, displayId: String, prefs: SharedPreferences, binding: MemoConnection, replacementAckPreferences: SharedPreferences, cache: DisplayCache, receiptSyncSignal: MutableIntState, settingsSavedSignal: MutableIntState, currentOrientation: State<String>, connectivity: DisplayConnectivity, connection: MutableState<MemoConnection?>, syncHealth: MutableState<MemoSyncHealth>, manifest: MutableState<MemoSync?>, online: MutableState<Boolean>, confirmableKeys: MutableState<Set<String>?>, retainedUntil: MutableState<Map<String, Long>>, now: MutableLongState, syncLink: MutableState<DisplayLink?>, clockAnchor: MutableState<Pair<Long, Long>>, recovery: MutableState<DisplayRecovery?>, cacheBinding: Long, available: MutableState<Set<String>>, replacementPendingAck: MutableState<MemoReplacementPendingAck?>, name: MutableState<String>, location: MutableState<String>, zone: MutableState<String>, city: MutableState<WeatherCity?>, wakeStream: MemoWakeStream, deviceEditor: MutableState<DeviceEditor>, receiptStore: MemoDisplayReceipts, currentId: MutableState<String?>, arrivingId: MutableState<String?>, weather: MutableState<MemoWeather?>, paused: MutableState<Boolean>, dock: MutableState<Boolean>, pairingComplete: MutableState<Boolean>, receipts: MutableState<List<PendingDisplayReceipt>>, receiptError: MutableState<Boolean>, pairing: MutableState<MemoPairing?>, pendingOwner: MutableState<SetupClaimStatus?>, pairingExpired: MutableState<Boolean>, locale: String, error: MutableState<String?>, settingsPage: MutableIntState, step: MutableIntState, manualZone: MutableState<Boolean>, brightness: MutableFloatState, volume: MutableFloatState, sound: MutableState<Boolean>, clock: MutableState<Boolean>, clock24: MutableState<Boolean>, voiceEnabled: MutableState<Boolean>, quietHours: MutableState<Boolean>, showWeather: MutableState<Boolean>, networkWeather: MutableState<Boolean>, textSizeIndex: MutableIntState, dateFormat: MutableIntState, fahrenheit: MutableState<Boolean>, interval: MutableIntState, transition: MutableState<String>, newest: MutableState<Boolean>, standbyClock: MutableState<Boolean>, keepAwake: MutableState<Boolean>, boot: MutableState<Boolean>) {
    // The attempt is read once here. If it is null, the function returns before any state is
    // written. The non-null snapshot is what the probe receives as its attempt even if
    // syncAttempt.value changes later, while the holder itself is also passed on so the probe can
    // see the current value.
    val attempt = syncAttempt.value ?: return
    // This is checked after the attempt, so a link whose canProbe is false is skipped even when an
    // attempt is active.
    if (!link.canProbe) return
    // Coroutines started in this scope must all complete before it returns, and a failure in one
    // cancels the rest and is rethrown to the caller.
    coroutineScope(
        // Arguments are positional and do not follow this function's parameter order: attempt
        // comes after currentOrientation and link after connectivity, so any signature change must
        // be mirrored here.
        DisplaySyncAttemptCoroutine(
            client,
            token,
            displayId,
            prefs,
            binding,
            replacementAckPreferences,
            cache,
            receiptSyncSignal,
            settingsSavedSignal,
            currentOrientation,
            attempt,
            connectivity,
            link,
            syncAttempt,
            connection,
            syncHealth,
            manifest,
            online,
            confirmableKeys,
            retainedUntil,
            now,
            syncLink,
            clockAnchor,
            recovery,
            cacheBinding,
            available,
            replacementPendingAck,
            name,
            location,
            zone,
            city,
            wakeStream,
            deviceEditor,
            receiptStore,
            currentId,
            arrivingId,
            weather,
            paused,
            dock,
            pairingComplete,
            receipts,
            receiptError,
            pairing,
            pendingOwner,
            pairingExpired,
            locale,
            error,
            settingsPage,
            step,
            manualZone,
            brightness,
            volume,
            sound,
            clock,
            clock24,
            voiceEnabled,
            quietHours,
            showWeather,
            networkWeather,
            textSizeIndex,
            dateFormat,
            fahrenheit,
            interval,
            transition,
            newest,
            standbyClock,
            keepAwake,
            boot,
            null,
        ) as suspend CoroutineScope.() -> Unit
    )
}
