/*
 * Caps how many suspend blocks run at once at parallelism, and serves non-prefetch work ahead of
 * prefetch work. Each run call adds a ticket and calls drain under the lock. drain grants tickets
 * and opens their gates while slots remain. The finally block then frees the slot or withdraws the
 * ticket, and drains again.
 */
package app.lorsaza.memo

import kotlinx.coroutines.CompletableDeferred

class MemoPhotoScheduler(
    private val parallelism: Int = 2
) {
    init { require(parallelism > 0) }

    private class Ticket(
        val prefetch: Boolean,
        val gate: CompletableDeferred<Unit> = CompletableDeferred(),
        var granted: Boolean = false
    )

    private val lock = Any()

    private var running = 0

    private val waiting = ArrayList<Ticket>()

    private fun drain() {
        while (running < parallelism && waiting.isNotEmpty()) {
            // Non-prefetch tickets are served first; otherwise the oldest waiting one.
            val idx = waiting.indexOfFirst { !it.prefetch }.let { if (it >= 0) it else 0 }
            val t = waiting.removeAt(idx)
            t.granted = true
            running++
            t.gate.complete(Unit)
        }
    }

    suspend fun <T> run(prefetch: Boolean = false, block: suspend () -> T): T {
        val t = Ticket(prefetch)

        synchronized(lock) {
            waiting += t
            drain()
        }

        try {
            t.gate.await()
            return block()
        } finally {
            synchronized(lock) {
                // granted is set under the lock before the gate opens, so a caller cancelled after
                // being granted still returns its slot.
                if (t.granted) running-- else waiting.remove(t)
                drain()
            }
        }
    }
}
