/*
 * Keeps recent scan timestamps under a lock; callers ask delayMillis for a wait, scan, then call
 * recordAttempt.
 */
package app.lorsaza.memo

class MemoWifiScanBudget {
    private val attempts = mutableListOf<Long>()

    // Keeps scans at least 5 s apart and, from API 28, at most four per two minutes.
    @Synchronized
    fun delayMillis(now: Long, api: Int): Long {
        // Drops future stamps and those 120 s old or more; with stamps 0, 10, 20, 30 s, now 40 s
        // and API 28, the wait is 80 s.
        attempts.removeAll { it > now || now - it >= 120_000 }
        val throttled = attempts.lastOrNull()
            ?.let { (it + 5_000 - now).coerceAtLeast(0) } ?: 0L
        val budgeted = if (api >= 28 && attempts.size >= 4) {
            (attempts.first() + 120_000 - now).coerceAtLeast(0)
        } else {
            0L
        }
        return maxOf(throttled, budgeted)
    }

    @Synchronized
    fun recordAttempt(now: Long) {
        attempts.removeAll { it > now || now - it >= 120_000 }
        attempts += now
    }
}
