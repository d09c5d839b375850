/*
 * Keeps the shared state at the device's elapsed realtime, refreshing it every half second until
 * the coroutine is cancelled.
 */
package app.lorsaza.memo

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

suspend fun healthElapsedTicker(healthElapsed: MutableLongState) {
    while (true) {
        healthElapsed.longValue = SystemClock.elapsedRealtime()
        delay(500)
    }
}
