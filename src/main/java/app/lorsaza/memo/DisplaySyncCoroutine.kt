/*
 * Runs one display sync attempt as a coroutine body that captures the client, connection token,
 * preference stores, display cache and many Compose state holders that the screen reads. The
 * file-level suppression lets it extend the standard library's internal SuspendLambda class and
 * implement a two-argument function, so it can be started like a suspend block taking a
 * CoroutineScope. Each start goes through invoke, which uses create to build a fresh instance
 * holding the given scope and then calls invokeSuspend. The companion helpers take all state as
 * arguments: one cancels work once the attempt, token or network link is stale, the other advances
 * the recovery progress shown to the user.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.snapshots.Snapshot
import com.jallador.core.ApiException
import java.io.IOException
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The arity 2 passed to SuspendLambda matches the Function2 signature of scope plus continuation.
 * The state holders are kept by reference, so any value written through them is what the UI
 * observes. The completion argument is the continuation resumed when the body finishes.
 */
internal class DisplaySyncAttemptCoroutine(
    private val client: MemoClient,
    private val token: String,
    private val displayId: String,
    private val prefs: SharedPreferences,
    private val binding: MemoConnection,
    private val replacementAckPreferences: SharedPreferences,
    private val cache: DisplayCache,
    private val receiptSyncSignalDelegate: MutableIntState,
    private val settingsSavedSignalDelegate: MutableIntState,
    private val currentOrientationDelegate: State<String>,
    private val attempt: DisplaySyncAttempt,
    private val connectivity: DisplayConnectivity,
    private val link: DisplayLink,
    private val syncAttemptDelegate: MutableState<DisplaySyncAttempt?>,
    private val connectionDelegate: MutableState<MemoConnection?>,
    private val syncHealthDelegate: MutableState<MemoSyncHealth>,
    private val manifestDelegate: MutableState<MemoSync?>,
    private val onlineDelegate: MutableState<Boolean>,
    private val confirmableKeysDelegate: MutableState<Set<String>?>,
    private val retainedUntilDelegate: MutableState<Map<String, Long>>,
    private val nowDelegate: MutableLongState,
    private val syncLinkDelegate: MutableState<DisplayLink?>,
    private val clockAnchorDelegate: MutableState<Pair<Long, Long>>,
    private val recoveryDelegate: MutableState<DisplayRecovery?>,
    private val cacheBinding: Long,
    private val availableDelegate: MutableState<Set<String>>,
    private val replacementPendingAckDelegate: MutableState<MemoReplacementPendingAck?>,
    private val nameDelegate: MutableState<String>,
    private val locationDelegate: MutableState<String>,
    private val zoneDelegate: MutableState<String>,
    private val cityDelegate: MutableState<WeatherCity?>,
    private val wakeStream: MemoWakeStream,
    private val deviceEditorDelegate: MutableState<DeviceEditor>,
    private val receiptStore: MemoDisplayReceipts,
    private val currentIdDelegate: MutableState<String?>,
    private val arrivingIdDelegate: MutableState<String?>,
    private val weatherDelegate: MutableState<MemoWeather?>,
    private val pausedDelegate: MutableState<Boolean>,
    private val dockDelegate: MutableState<Boolean>,
    private val pairingCompleteDelegate: MutableState<Boolean>,
    private val receiptsDelegate: MutableState<List<PendingDisplayReceipt>>,
    private val receiptErrorDelegate: MutableState<Boolean>,
    private val pairingDelegate: MutableState<MemoPairing?>,
    private val pendingOwnerDelegate: MutableState<SetupClaimStatus?>,
    private val pairingExpiredDelegate: MutableState<Boolean>,
    private val locale: String,
    private val errorDelegate: MutableState<String?>,
    private val settingsPageDelegate: MutableIntState,
    private val stepDelegate: MutableIntState,
    private val manualZoneDelegate: MutableState<Boolean>,
    private val brightnessDelegate: MutableFloatState,
    private val volumeDelegate: MutableFloatState,
    private val soundDelegate: MutableState<Boolean>,
    private val clockDelegate: MutableState<Boolean>,
    private val clock24Delegate: MutableState<Boolean>,
    private val voiceEnabledDelegate: MutableState<Boolean>,
    private val quietHoursDelegate: MutableState<Boolean>,
    private val showWeatherDelegate: MutableState<Boolean>,
    private val networkWeatherDelegate: MutableState<Boolean>,
    private val textSizeIndexDelegate: MutableIntState,
    private val dateFormatDelegate: MutableIntState,
    private val fahrenheitDelegate: MutableState<Boolean>,
    private val intervalDelegate: MutableIntState,
    private val transitionDelegate: MutableState<String>,
    private val newestDelegate: MutableState<Boolean>,
    private val standbyClockDelegate: MutableState<Boolean>,
    private val keepAwakeDelegate: MutableState<Boolean>,
    private val bootDelegate: MutableState<Boolean>,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    // Holds the CoroutineScope handed to create. It is typed Any? because create receives its
    // value untyped.
    private var scope: Any? = null

    // Builds a new instance with exactly the same captured values and the caller's completion, so
    // every start gets its own coroutine object and progress state instead of reusing this one.
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val coroutine = DisplaySyncAttemptCoroutine(
            client, token, displayId, prefs, binding, replacementAckPreferences, cache, receiptSyncSignalDelegate,
            settingsSavedSignalDelegate, currentOrientationDelegate, attempt, connectivity, link, syncAttemptDelegate, connectionDelegate,
            syncHealthDelegate, manifestDelegate, onlineDelegate, confirmableKeysDelegate, retainedUntilDelegate, nowDelegate,
            syncLinkDelegate, clockAnchorDelegate, recoveryDelegate, cacheBinding, availableDelegate, replacementPendingAckDelegate,
            nameDelegate, locationDelegate, zoneDelegate, cityDelegate, wakeStream, deviceEditorDelegate, receiptStore,
            currentIdDelegate, arrivingIdDelegate, weatherDelegate, pausedDelegate, dockDelegate, pairingCompleteDelegate,
            receiptsDelegate, receiptErrorDelegate, pairingDelegate, pendingOwnerDelegate, pairingExpiredDelegate, locale,
            errorDelegate, settingsPageDelegate, stepDelegate, manualZoneDelegate, brightnessDelegate, volumeDelegate,
            soundDelegate, clockDelegate, clock24Delegate, voiceEnabledDelegate, quietHoursDelegate, showWeatherDelegate,
            networkWeatherDelegate, textSizeIndexDelegate, dateFormatDelegate, fahrenheitDelegate, intervalDelegate,
            transitionDelegate, newestDelegate, standbyClockDelegate, keepAwakeDelegate, bootDelegate,
            completion as Continuation<Any?>
        )
        // The scope is set after construction because it is not a constructor argument, and it
        // must be in place before invokeSuspend runs.
        coroutine.scope = value
        return coroutine
    }

    // Starts the body immediately with Unit as the first resume value. The return value is passed
    // straight back: either the body's result or the suspension marker if it suspended.
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? = (create(scope, continuation) as DisplaySyncAttemptCoroutine).invokeSuspend(Result.success(Unit))

    private var label = 0

    // The first resume starts the attempt with this coroutine as its completion; the second
    // carries the attempt's end back to the caller.
    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label++ != 0) return result.getOrThrow()
        val body: suspend () -> Unit = { sync(scope as CoroutineScope, this) }
        return body.startCoroutineUninterceptedOrReturn(this)
    }

    // Passes until the attempt goes stale: probe the server with a heartbeat, fetch display/sync,
    // hide what the new revision withdrew, bring its photos in, stage and confirm it on disk, then
    // show it. Receipts and the wake stream run beside it, and a wake, a saved setting or a
    // receipt signal starts the next pass.
    private suspend fun sync(scope: CoroutineScope, continuation: Continuation<Unit>) {
        val wake = MutableStateFlow(MemoWakeState())
        val acknowledgedRevision = Ref.ObjectRef<Int?>()
        val deferredReceipts = mutableMapOf<String, Long>()
        val missingReceiptSync = mutableMapOf<String, Long>()
        var etag: String? = null
        var wakeJob: Job? = null
        var receiptJob: Job? = null
        while (true) {
            val settingsAtStart = Triple(settingsSavedSignalDelegate.intValue, currentOrientationDelegate.value, receiptSyncSignalDelegate.intValue)
            val currentWake = wake.value
            var stage = MemoSyncStage.SYNC
            try {
                syncHealthDelegate.value = syncHealthDelegate.value.started(SystemClock.elapsedRealtime())
                heartbeatDisplay(client, token)
                requireCurrentAttempt(attempt, token, connectivity, link, syncAttemptDelegate, connectionDelegate, continuation)
                onlineDelegate.value = true
                showProgress(attempt, recoveryDelegate, ReconnectPhase.SYNCING)
                val previous = withContext(Dispatchers.IO) { persistedSnapshotTask(cache, binding) }
                val result = client.syncDisplay(token, previous, etag.takeIf { previous != null })
                requireCurrentAttempt(attempt, token, connectivity, link, syncAttemptDelegate, connectionDelegate, continuation)
                val next = result.snapshot
                syncHealthDelegate.value = syncHealthDelegate.value.validated(next.serverTime)
                clockAnchorDelegate.value = next.serverTime to SystemClock.elapsedRealtime()
                next.settings?.let { settings ->
                    nameDelegate.value = settings.name
                    locationDelegate.value = settings.location
                    zoneDelegate.value = settings.timeZone
                    cityDelegate.value = settings.weatherCity
                }
                val (shown, observed) = withContext(Dispatchers.IO) { observedTask(cache, next, binding, cacheBinding, nowDelegate) }
                if (shown != null) Snapshot.withMutableSnapshot {
                    manifestDelegate.value = shown
                    confirmableKeysDelegate.value = observed?.confirmableKeys
                    retainedUntilDelegate.value = observed?.retainedUntil ?: emptyMap()
                }
                stage = MemoSyncStage.MEDIA
                syncHealthDelegate.value = syncHealthDelegate.value.started(SystemClock.elapsedRealtime(), stage)
                val verified = withContext(Dispatchers.IO) { verifiedImagesTask(cache, next) }
                for (hash in next.memos.mapNotNull { it.imageHash }.distinct() - verified) {
                    val bytes = client.savedPhoto("images/${Uri.encode(hash)}", token)
                    withContext(Dispatchers.IO) { writeDisplayImage(cache, hash, bytes, cacheBinding) }
                }
                stage = MemoSyncStage.PERSIST
                syncHealthDelegate.value = syncHealthDelegate.value.started(SystemClock.elapsedRealtime(), stage)
                val ready = withContext(Dispatchers.IO) {
                    prepareDisplayCache(cache, next, cacheBinding)
                    confirmSyncCache(this, cache, next, binding, cacheBinding)
                    verifiedImagesTask(cache, next)
                }
                requireCurrentAttempt(attempt, token, connectivity, link, syncAttemptDelegate, connectionDelegate, continuation)
                Snapshot.withMutableSnapshot {
                    manifestDelegate.value = next
                    availableDelegate.value = ready
                    confirmableKeysDelegate.value = memoConfirmableKeys(next)
                    retainedUntilDelegate.value = emptyMap()
                }
                etag = result.etag
                acknowledgedRevision.element = next.revision
                syncHealthDelegate.value = syncHealthDelegate.value.completed()
                showProgress(attempt, recoveryDelegate, ReconnectPhase.READY)
                scope.launch { cacheCleanupTask(attempt, token, connectivity, link, syncAttemptDelegate, connectionDelegate, cache, next, binding, cacheBinding, syncHealthDelegate, syncLinkDelegate) }
                if (wakeJob == null) wakeJob = scope.launch { followWakeStream(wakeStream, token, wake, acknowledgedRevision, next) }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                logSync(syncHealthDelegate, syncLinkDelegate, "sync", cause)
                if (cause is ApiException && memoReceiptFailure(cause.status, cause.code) == MemoReceiptFailure.REVOKED) {
                    replaceConnection(
                        connectionDelegate, replacementAckPreferences, client, prefs, cache, receiptStore,
                        replacementPendingAckDelegate, manifestDelegate, availableDelegate, currentIdDelegate, arrivingIdDelegate,
                        clockAnchorDelegate, weatherDelegate, pausedDelegate, dockDelegate, pairingCompleteDelegate, recoveryDelegate,
                        syncAttemptDelegate, syncLinkDelegate, onlineDelegate, confirmableKeysDelegate, retainedUntilDelegate,
                        receiptsDelegate, receiptErrorDelegate, pairingDelegate, pendingOwnerDelegate, pairingExpiredDelegate,
                        syncHealthDelegate, locale, errorDelegate,
                    )
                    openFirstPairing(
                        settingsPageDelegate, dockDelegate, stepDelegate, prefs, locale, nameDelegate, locationDelegate,
                        zoneDelegate, manualZoneDelegate, brightnessDelegate, volumeDelegate, soundDelegate, clockDelegate,
                        clock24Delegate, voiceEnabledDelegate, quietHoursDelegate, showWeatherDelegate, networkWeatherDelegate,
                        textSizeIndexDelegate, dateFormatDelegate, fahrenheitDelegate, cityDelegate, client, intervalDelegate,
                        transitionDelegate, newestDelegate, standbyClockDelegate, keepAwakeDelegate, bootDelegate,
                        settingsSavedSignalDelegate,
                    )
                    return
                }
                syncHealthDelegate.value = syncHealthDelegate.value.failed(SystemClock.elapsedRealtime(), stage)
                if (cause is IOException) onlineDelegate.value = false
                showProgress(attempt, recoveryDelegate, ReconnectPhase.SYNCING, when (stage) {
                    MemoSyncStage.SYNC, MemoSyncStage.ACK -> if (cause is IOException) ReconnectIssue.SERVICE_UNAVAILABLE else ReconnectIssue.SYNC_FAILED
                    MemoSyncStage.MEDIA, MemoSyncStage.PERSIST -> ReconnectIssue.MEDIA_PENDING
                })
                delay(memoSyncRetryDelay(syncHealthDelegate.value.failures))
                continue
            }
            if (receiptJob?.isActive != true) receiptJob = scope.launch {
                DisplayReceiptSync(
                    binding, deferredReceipts, client, token, missingReceiptSync, receiptsDelegate, connectionDelegate,
                    receiptStore, syncHealthDelegate, syncLinkDelegate, replacementAckPreferences, prefs, cache,
                    replacementPendingAckDelegate, manifestDelegate, availableDelegate, currentIdDelegate, arrivingIdDelegate,
                    clockAnchorDelegate, weatherDelegate, pausedDelegate, dockDelegate, pairingCompleteDelegate, recoveryDelegate,
                    syncAttemptDelegate, onlineDelegate, confirmableKeysDelegate, retainedUntilDelegate, receiptErrorDelegate,
                    pairingDelegate, pendingOwnerDelegate, pairingExpiredDelegate, locale, errorDelegate, settingsPageDelegate,
                    stepDelegate, nameDelegate, locationDelegate, zoneDelegate, manualZoneDelegate, brightnessDelegate,
                    volumeDelegate, soundDelegate, clockDelegate, clock24Delegate, voiceEnabledDelegate, quietHoursDelegate,
                    showWeatherDelegate, networkWeatherDelegate, textSizeIndexDelegate, dateFormatDelegate, fahrenheitDelegate,
                    cityDelegate, intervalDelegate, transitionDelegate, newestDelegate, standbyClockDelegate, keepAwakeDelegate,
                    bootDelegate, settingsSavedSignalDelegate, receiptSyncSignalDelegate,
                ).sync()
            }
            awaitSettingsChange(wake, settingsSavedSignalDelegate, currentOrientationDelegate, receiptSyncSignalDelegate, currentWake, acknowledgedRevision, settingsAtStart)
        }
    }

    // These helpers do not touch instance fields, so the state they check or update is always
    // passed in explicitly.
    companion object {
        // Cancels the sync once the attempt, the connection token or the network link is no longer current.
        internal fun requireCurrentAttempt(
            attempt: DisplaySyncAttempt,
            token: String,
            connectivity: DisplayConnectivity,
            link: DisplayLink,
            syncAttemptDelegate: MutableState<DisplaySyncAttempt?>,
            connectionDelegate: MutableState<MemoConnection?>,
            continuation: Continuation<Unit>,
        ) {
            // Checks the job's own cancellation first, so a job that is already cancelled fails
            // with its real cause rather than the generic message below.
            continuation.context.ensureActive()
            // All three conditions must hold for the attempt to count as current. A null
            // connection fails the check, because a null token never equals the non-null token
            // string. A reconnect that installs a new token also fails it, as does any change in
            // the value reported by connectivity.current().
            if (syncAttemptDelegate.value == attempt && connectionDelegate.value?.token == token && connectivity.current() == link) {
                return
            }
            // On the JVM, the kotlinx.coroutines CancellationException is this same class, so
            // callers treat the stale attempt as ordinary cancellation rather than an error.
            throw CancellationException("Display network or connection changed")
        }

        // Writes only when a recovery value already exists: a null state stays null because the
        // safe call skips update. The new value is whatever update returns for this attempt, phase
        // and optional issue, which defaults to null.
        private fun showProgress(
            attempt: DisplaySyncAttempt,
            state: MutableState<DisplayRecovery?>,
            phase: ReconnectPhase,
            issue: ReconnectIssue? = null,
        ) { state.value = state.value?.update(attempt, phase, issue) }
    }
}
