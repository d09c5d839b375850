/*
 * Posts display acknowledgements for one connection's unposted receipts, repeating in passes until
 * none remain for the bound display. Each pass reads the shared receipts state, picks which
 * receipts to send, and handles each server failure class by marking, dropping, deferring or
 * leaving a receipt for the next pass. A receipt is marked posted or dropped by replacing the
 * whole list through persistReceipts. The shared deferredReceipts and missingReceiptSync maps,
 * keyed by requestId, carry retry deadlines and reconcile markers between passes. A revoked
 * connection resets the connection state and opens first pairing, which ends the loop.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jallador.core.ApiException
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Posts the unposted receipts of the bound display until none are left, backing off between passes.
 * Stops when the connection token no longer matches the one it was started with.
 */
internal class DisplayReceiptSync(
    private val binding: MemoConnection,
    private val deferredReceipts: MutableMap<String, Long>,
    private val client: MemoClient,
    private val token: String,
    private val missingReceiptSync: MutableMap<String, Long>,
    private val receipts: MutableState<List<PendingDisplayReceipt>>,
    private val connection: MutableState<MemoConnection?>,
    private val receiptStore: MemoDisplayReceipts,
    private val syncHealth: MutableState<MemoSyncHealth>,
    private val syncLink: MutableState<DisplayLink?>,
    private val replacementAckPreferences: SharedPreferences,
    private val prefs: SharedPreferences,
    private val cache: DisplayCache,
    private val replacementPendingAck: MutableState<MemoReplacementPendingAck?>,
    private val manifest: MutableState<MemoSync?>,
    private val available: MutableState<Set<String>>,
    private val currentId: MutableState<String?>,
    private val arrivingId: MutableState<String?>,
    private val clockAnchor: MutableState<Pair<Long, Long>>,
    private val weather: MutableState<MemoWeather?>,
    private val paused: MutableState<Boolean>,
    private val dock: MutableState<Boolean>,
    private val pairingComplete: MutableState<Boolean>,
    private val recovery: MutableState<DisplayRecovery?>,
    private val syncAttempt: MutableState<DisplaySyncAttempt?>,
    private val online: MutableState<Boolean>,
    private val confirmableKeys: MutableState<Set<String>?>,
    private val retainedUntil: MutableState<Map<String, Long>>,
    private val receiptError: MutableState<Boolean>,
    private val pairing: MutableState<MemoPairing?>,
    private val pendingOwner: MutableState<SetupClaimStatus?>,
    private val pairingExpired: MutableState<Boolean>,
    private val locale: String,
    private val error: MutableState<String?>,
    private val settingsPage: MutableIntState,
    private val step: MutableIntState,
    private val name: MutableState<String>,
    private val location: MutableState<String>,
    private val zone: MutableState<String>,
    private val manualZone: MutableState<Boolean>,
    private val brightness: MutableFloatState,
    private val volume: MutableFloatState,
    private val sound: MutableState<Boolean>,
    private val clock: MutableState<Boolean>,
    private val clock24: MutableState<Boolean>,
    private val voiceEnabled: MutableState<Boolean>,
    private val quietHours: MutableState<Boolean>,
    private val showWeather: MutableState<Boolean>,
    private val networkWeather: MutableState<Boolean>,
    private val textSizeIndex: MutableIntState,
    private val dateFormat: MutableIntState,
    private val fahrenheit: MutableState<Boolean>,
    private val city: MutableState<WeatherCity?>,
    private val interval: MutableIntState,
    private val transition: MutableState<String>,
    private val newest: MutableState<Boolean>,
    private val standbyClock: MutableState<Boolean>,
    private val keepAwake: MutableState<Boolean>,
    private val boot: MutableState<Boolean>,
    private val settingsSavedSignal: MutableIntState,
    private val receiptSyncSignal: MutableIntState,
) {
    // Runs until no unposted receipt for this display is left, the connection token changes, or
    // the connection is revoked.
    suspend fun sync() {
        // Counts passes and is never reset inside this call, so the delay between passes only
        // grows up to its cap.
        var passes = 0
        while (true) {
            // Re-read on every pass because receipts.value is replaced as receipts are marked
            // posted or dropped.
            val pending = receipts.value.filter { !it.posted && it.displayId == binding.display.id }
            // Deferred receipts still count as pending, so the loop keeps cycling with backoff
            // until their deadlines pass and they are resolved.
            if (pending.isEmpty()) return
            // memoReceiptsToPost chooses this pass's receipts from the pending list, given the
            // deferral deadlines and the current elapsed-realtime clock.
            for (receipt in memoReceiptsToPost(pending, binding.display.id, deferredReceipts, SystemClock.elapsedRealtime())) {
                try {
                    client.acknowledgeDisplayMemo(
                        token,
                        receipt.noteId,
                        receipt.memoVersion,
                        receipt.occurrenceStart,
                        receipt.requestId,
                    )
                    // The connection may have been replaced while the request was in flight; stop
                    // without touching state that now belongs to another connection.
                    if (connection.value?.token != token) return
                    // Matches by requestId so only this receipt changes in the list that is
                    // written back.
                    val posted = receipts.value.map { value ->
                        if (value.requestId == receipt.requestId) value.copy(posted = true) else value
                    }
                    // The deferral entry is removed and the confirmation logged only when
                    // persisting succeeds; otherwise both stay as they were.
                    if (persistReceipts(receiptStore, receipts, posted)) {
                        deferredReceipts.remove(receipt.requestId)
                        logSync(syncHealth, syncLink, "receipt_confirmed")
                    }
                } catch (cause: CancellationException) {
                    // Rethrown so coroutine cancellation is not swallowed by the general Exception
                    // handler below.
                    throw cause
                } catch (cause: ApiException) {
                    // Same stale-token check as after a successful post, since the failure may
                    // arrive after the connection changed.
                    if (connection.value?.token != token) return
                    logSync(syncHealth, syncLink, "receipt", cause)
                    // memoReceiptFailure maps the HTTP status and the server error code to one of
                    // the handling classes below.
                    when (memoReceiptFailure(cause.status, cause.code)) {
                        MemoReceiptFailure.REVOKED -> {
                            // Tears down the current connection's state before first pairing
                            // opens.
                            replaceConnection(
                                connection,
                                replacementAckPreferences,
                                client,
                                prefs,
                                cache,
                                receiptStore,
                                replacementPendingAck,
                                manifest,
                                available,
                                currentId,
                                arrivingId,
                                clockAnchor,
                                weather,
                                paused,
                                dock,
                                pairingComplete,
                                recovery,
                                syncAttempt,
                                syncLink,
                                online,
                                confirmableKeys,
                                retainedUntil,
                                receipts,
                                receiptError,
                                pairing,
                                pendingOwner,
                                pairingExpired,
                                syncHealth,
                                locale,
                                error,
                            )
                            openFirstPairing(
                                settingsPage,
                                dock,
                                step,
                                prefs,
                                locale,
                                name,
                                location,
                                zone,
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
                                city,
                                client,
                                interval,
                                transition,
                                newest,
                                standbyClock,
                                keepAwake,
                                boot,
                                settingsSavedSignal,
                            )
                            // The remaining receipts belong to the connection just replaced, so
                            // the loop stops here.
                            return
                        }
                        MemoReceiptFailure.TERMINAL -> {
                            // A terminal failure means the receipt is dropped for good rather than
                            // retried; the result of persistReceipts is not checked here.
                            persistReceipts(
                                receiptStore,
                                receipts,
                                receipts.value.filterNot { value -> value.requestId == receipt.requestId },
                            )
                            deferredReceipts.remove(receipt.requestId)
                            // Bumping the counter lets code that observes it react to the changed
                            // receipt list.
                            receiptSyncSignal.intValue += 1
                        }
                        MemoReceiptFailure.RECONCILE -> {
                            // Decides from the last-successful-sync time stored on an earlier
                            // reconcile failure and the current one whether the receipt is treated
                            // as not found.
                            if (memoReceiptReconciledNotFound(missingReceiptSync[receipt.requestId], syncHealth.value.lastSuccessfulSyncAt)) {
                                persistReceipts(
                                    receiptStore,
                                    receipts,
                                    receipts.value.filterNot { value -> value.requestId == receipt.requestId },
                                )
                                // The marker is cleared with the receipt so a later receipt with
                                // the same requestId starts fresh.
                                missingReceiptSync.remove(receipt.requestId)
                            } else {
                                // Records the sync time at this failure, or 0 when no sync has
                                // succeeded yet, for the next reconcile check to compare against.
                                missingReceiptSync[receipt.requestId] = syncHealth.value.lastSuccessfulSyncAt ?: 0L
                                // Short retry: elapsed realtime 100000 gives a deadline of 102000.
                                deferredReceipts[receipt.requestId] = SystemClock.elapsedRealtime() + 2_000L
                                receiptSyncSignal.intValue += 1
                            }
                        }
                        MemoReceiptFailure.DEFER -> {
                            // Longer back-off: elapsed realtime 100000 gives a deadline of 130000,
                            // so the receipt waits about 30 seconds before memoReceiptsToPost may
                            // choose it again.
                            deferredReceipts[receipt.requestId] = SystemClock.elapsedRealtime() + 30_000L
                            receiptSyncSignal.intValue += 1
                        }
                        MemoReceiptFailure.RETRY -> {
                            // Other retryable failures leave the receipt unposted for the next
                            // pass; only a 401 also bumps the sync counter.
                            if (cause.status == 401) receiptSyncSignal.intValue += 1
                        }
                    }
                } catch (cause: Exception) {
                    // Any other failure is logged and the receipt stays unposted, so it is retried
                    // on a later pass.
                    logSync(syncHealth, syncLink, "receipt", cause)
                }
            }
            // The value passed to memoSyncRetryDelay runs 1, 2, 3 and so on, held at 6 from the
            // sixth pass on.
            passes = (passes + 1).coerceAtMost(6)
            val delayMs = memoSyncRetryDelay(passes)
            // Jitter picks uniformly from 80 to 100 percent of the delay, since the upper bound is
            // exclusive: delayMs 5000 gives 4000 to 5000 inclusive.
            delay(Random.nextLong(delayMs * 8 / 10, delayMs + 1))
        }
    }

}
