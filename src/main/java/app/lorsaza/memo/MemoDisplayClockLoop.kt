/*
 * Publishes the current time to now every 150 ms. It uses an anchor of wall time paired with
 * elapsed realtime when one is set, and the system clock otherwise.
 */
package app.lorsaza.memo

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun memoDisplayClockLoop(
    clockAnchor: MutableState<Pair<Long, Long>>,
    now: MutableLongState,
) {
    while (true) {
        val anchor = clockAnchor.value.takeIf { it.second != 0L }
        val current = if (anchor == null) {
            System.currentTimeMillis()
        } else {
            // For example, anchor (1_000_000, 5_000) at elapsed 7_500 gives 1_002_500.
            anchor.first + SystemClock.elapsedRealtime() - anchor.second
        }
        now.longValue = current
        delay(150L)
    }
}
