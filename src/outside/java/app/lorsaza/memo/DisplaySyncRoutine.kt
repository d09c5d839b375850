/*
 * Holds the captured references of a suspend block that runs in a CoroutineScope and syncs a memo
 * display against shared Compose state holders. invoke builds a fresh instance through create,
 * which records the scope, and then starts invokeSuspend with Unit. Each instance receives the
 * same client, preferences and MutableState objects, so writes from any run reach the same UI
 * state. requireCurrentAttempt aborts a run whose attempt, token or network link has changed, and
 * showProgress advances the recovery state in place.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

// Coroutine that syncs the display. Its helpers confirm that a sync attempt is still
// current and update the recovery progress.
private class DisplaySyncRoutine(
    private val client: MemoClient,
    private val token: String,
    private val displayId: String,
    private val prefs: SharedPreferences,
    private val online: MutableState<Boolean>,
    private val settingsSavedSignal: MutableIntState,
    private val currentOrientation: State<String>,
    private val attempt: DisplaySyncAttempt,
    private val connectivity: DisplayConnectivity,
    private val link: DisplayLink,
    private val syncAttempt: MutableState<DisplaySyncAttempt?>,
    private val connection: MutableState<MemoConnection?>,
    private val manifest: MutableState<MemoSync?>,
    private val clockAnchor: MutableState<Pair<Long, Long>?>,
    private val name: MutableState<String?>,
    private val location: MutableState<String?>,
    private val zone: MutableState<String?>,
    private val city: MutableState<WeatherCity?>,
    private val recovery: MutableState<DisplayRecovery?>,
    private val cache: DisplayCache,
    private val cacheBinding: Long,
    private val available: MutableState<Set<String>?>,
    private val wakeStream: MemoWakeStream,
    private val receiptStore: MemoDisplayReceipts,
    private val currentId: MutableState<String?>,
    private val arrivingId: MutableState<String?>,
    private val weather: MutableState<MemoWeather?>,
    private val paused: MutableState<Boolean>,
    private val dock: MutableState<Boolean>,
    private val pairingComplete: MutableState<Boolean>,
    private val syncLink: MutableState<DisplayLink?>,
    private val receipts: MutableState<List<PendingDisplayReceipt>?>,
    private val receiptError: MutableState<Boolean>,
    private val pairing: MutableState<MemoPairing?>,
    private val pendingOwner: MutableState<String?>,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    // Holds the value given to create, which is the CoroutineScope passed to invoke; it is stored
    // untyped.
    private var scope: Any? = null

    // Turns any staleness into a CancellationException, so the caller unwinds exactly as it would
    // on coroutine cancellation.
    private fun requireCurrentAttempt(
        attempt: DisplaySyncAttempt,
        token: String,
        connectivity: DisplayConnectivity,
        link: DisplayLink,
        syncAttempt: MutableState<DisplaySyncAttempt?>,
        connection: MutableState<MemoConnection?>,
        continuation: Continuation<Unit>,
    ) : Unit {
        // This throws first if the job is already cancelled, before any state is compared.
        continuation.context.ensureActive()
        val current = syncAttempt.value
        // A null connection gives a null token, which differs from the captured one, so the call
        // throws; a null or replaced attempt in syncAttempt fails the same way.
        if (current != attempt || connection.value?.token != token || connectivity.current() != link) throw CancellationException("Display network or connection changed")
    }

    private fun showProgress(
        attempt: DisplaySyncAttempt,
        recovery: MutableState<DisplayRecovery?>,
        phase: ReconnectPhase,
        issue: ReconnectIssue? = null,
    ) : Unit {
        val current = recovery.value
        // When no recovery is in progress the value stays null, because nothing is created here;
        // otherwise update's result replaces it.
        recovery.value = current?.update(attempt, phase, issue)
    }

    // The new instance gets every captured reference unchanged, so copies share one set of state
    // holders rather than cloned values.
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val cont = DisplaySyncRoutine(this.client, this.token, this.displayId, this.prefs, this.online, this.settingsSavedSignal, this.currentOrientation, this.attempt, this.connectivity, this.link, this.syncAttempt, this.connection, this.manifest, this.clockAnchor, this.name, this.location, this.zone, this.city, this.recovery, this.cache, this.cacheBinding, this.available, this.wakeStream, this.receiptStore, this.currentId, this.arrivingId, this.weather, this.paused, this.dock, this.pairingComplete, this.syncLink, this.receipts, this.receiptError, this.pairing, this.pendingOwner, completion as Continuation<Any?>)
        cont.scope = value
        return cont as Continuation<Unit>
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        // Each call makes a fresh instance, so per-run fields such as scope never leak between
        // runs.
        return (create(scope, continuation) as DisplaySyncRoutine).invokeSuspend(Unit)
    }
}
