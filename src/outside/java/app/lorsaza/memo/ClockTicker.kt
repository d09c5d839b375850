package app.lorsaza.memo

import android.os.SystemClock

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun clockTicker(
    clockAnchor: MutableState<Pair<Long, Long>?>,
    now: MutableLongState)
{
    while (true) {
        // Projects the server-anchored epoch forward on the monotonic
        // clock; no anchor means the fallback wall clock.
        val anchor = clockAnchor.value
        val nowMillis = if (anchor != null) {
            // For example, anchor (1_000_000, 5_000) read at elapsedRealtime 5_600 gives
            // 1_000_600.
            anchor.first + (SystemClock.elapsedRealtime() - anchor.second).toLong()
        } else {
            System.currentTimeMillis()
        }
        now.longValue = nowMillis
        // The loop never returns and ends only when cancelled.
        delay(150)
    }
}
