/*
 * Serialises loads per key: callers with the same key take turns on one mutex, so a later read can
 * find what an earlier fetch stored. A user count keeps each entry alive until its last caller
 * leaves.
 */
package app.lorsaza.memo

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MemoPhotoSingleFlight {

    private class Entry(
        val mutex: Mutex = Mutex(),
        var users: Int = 0
    )

    private val entries = LinkedHashMap<String, Entry>()

    suspend fun <T : Any> load(
        key: String,
        read: suspend () -> T?,
        fetch: suspend () -> T
    ): T {
        val entry = synchronized(entries) {
            entries.getOrPut(key) { Entry() }.also { it.users += 1 }
        }

        try {
            return entry.mutex.withLock {
                read() ?: fetch()
            }
        } finally {
            synchronized(entries) {
                entry.users -= 1
                if (entry.users == 0 && entries[key] === entry) {
                    entries.remove(key)
                }
            }
        }
    }

    fun clear(): Boolean =
        synchronized(entries) {
            // Removes only idle entries and returns true if any was removed.
            entries.entries.removeAll { (_, state) -> state.users == 0 }
        }

    val size: Int
        get() = synchronized(entries) { entries.size }
}
