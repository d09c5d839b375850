/*
 * Applies a new display link by starting a fresh sync attempt stamped with the next generation,
 * then updating health, connectivity and weather network state to match the link. Any pending
 * recovery is moved onto that new attempt.
 */
package app.lorsaza.memo

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal fun updateDisplaySync(
    displayId: String,
    syncGeneration: MutableLongState,
    syncAttempt: MutableState<DisplaySyncAttempt?>,
    syncLink: MutableState<DisplayLink?>,
    syncHealth: MutableState<MemoSyncHealth>,
    online: MutableState<Boolean>,
    weatherNetwork: MutableState<String?>,
    recovery: MutableState<DisplayRecovery?>,
    link: DisplayLink,
) {
    // Increment before building the attempt, so it carries a number no earlier attempt had; for
    // example, 4 becomes 5.
    syncGeneration.longValue += 1
    val next = DisplaySyncAttempt(displayId, syncGeneration.longValue)
    syncAttempt.value = next
    syncLink.value = link
    syncHealth.value = syncHealth.value.network(
        link.present,
        link.captive,
        SystemClock.elapsedRealtime(),
    )
    // A link that cannot probe forces offline; otherwise online keeps its prior value, including
    // null.
    if (!link.canProbe) online.value = false
    weatherNetwork.value = link.network?.toString()
    if (recovery.value != null) recovery.value = DisplayRecovery(next)
}
