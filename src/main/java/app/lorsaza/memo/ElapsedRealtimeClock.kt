/*
 * Supplies milliseconds since boot, including deep sleep, as a Long-returning function.
 */
package app.lorsaza.memo

import android.os.SystemClock

internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke() = SystemClock.elapsedRealtime()
}
