/*
 * Swaps the display's connection for another one, or forgets it when next is null. The stored
 * connection, the on-disk replica, the receipt queue and a pending replacement acknowledgement
 * belong to the old connection and are dropped, and every holder the screen shows for it is reset
 * in one snapshot.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.serialization.encodeToString

/**
 * Storage is rewritten before any holder changes, so by the time the screen sees the reset values,
 * the vault, cache, receipt file and acknowledgement preference calls have already returned.
 */
internal fun replaceConnection(
    connectionState: MutableState<MemoConnection?>,
    replacementAckPreferences: SharedPreferences?,
    client: MemoClient,
    prefs: SharedPreferences,
    cache: DisplayCache,
    receiptStore: MemoDisplayReceipts,
    replacementPendingAckState: MutableState<MemoReplacementPendingAck?>,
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
    confirmableKeysState: MutableState<Set<String>?>,
    retainedUntilState: MutableState<Map<String, Long>>,
    receiptsState: MutableState<List<PendingDisplayReceipt>>,
    receiptErrorState: MutableState<Boolean>,
    pairingState: MutableState<MemoPairing?>,
    pendingOwnerState: MutableState<SetupClaimStatus?>,
    pairingExpiredState: MutableState<Boolean>,
    syncHealthState: MutableState<MemoSyncHealth>,
    locale: String,
    errorState: MutableState<String?>,
    next: MemoConnection? = null,
) {
    // When next is null the vault receives null; otherwise the connection is stored as JSON
    // through the client's Json instance.
    client.vault.set(MEMO_DISPLAY_CONNECTION, next?.let { client.json.encodeToString(it) })
    cache.clear()
    // The receipt queue is overwritten with an empty list rather than deleted.
    receiptStore.write(emptyList())
    // commit writes synchronously, before the snapshot below runs; with no preferences object the
    // whole chain is skipped.
    replacementAckPreferences?.edit()?.remove("pending")?.commit()
    // The assignments are applied together when the block ends, so readers never see a mix such as
    // the new connection beside the old manifest.
    Snapshot.withMutableSnapshot {
        connectionState.value = next
        replacementPendingAckState.value = null
        manifestState.value = null
        availableState.value = emptySet()
        currentIdState.value = null
        arrivingIdState.value = null
        // Both halves of the clock anchor go back to zero.
        clockAnchorState.value = 0L to 0L
        weatherState.value = null
        pausedState.value = false
        dockState.value = false
        pairingCompleteState.value = false
        recoveryState.value = null
        syncAttemptState.value = null
        syncLinkState.value = null
        onlineState.value = false
        // Confirmable keys become null, not an empty set, unlike the available and retained-until
        // holders.
        confirmableKeysState.value = null
        retainedUntilState.value = emptyMap()
        receiptsState.value = emptyList()
        receiptErrorState.value = false
        pairingState.value = null
        pendingOwnerState.value = null
        pairingExpiredState.value = false
        // Sync health gets a fresh default MemoSyncHealth rather than null.
        syncHealthState.value = MemoSyncHealth()
        errorState.value = null
    }
}

/** Vault key of the display's connection (token and display). */
internal const val MEMO_DISPLAY_CONNECTION = "memo_display_connection"
