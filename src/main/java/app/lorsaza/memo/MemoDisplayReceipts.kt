/*
 * Stores a queue of pending display receipts as one JSON string in SharedPreferences and picks
 * which are due to post. read decodes the whole queue and keeps one display's entries, while write
 * replaces the stored queue with exactly the list it is given.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class MemoDisplayReceipts(
    private val preferences: SharedPreferences,
    private val json: Json
) {
    fun read(displayId: String?): List<PendingDisplayReceipt> {
        if (displayId == null) return emptyList()
        // Any decode or preference error gives an empty list instead of throwing.
        return runCatching {
            val values = preferences.getString(QUEUE_KEY, null)?.let {
                json.decodeFromString<MutableList<PendingDisplayReceipt>>(it)
            }.orEmpty()
            values.filter { it.displayId == displayId }
        }.getOrDefault(emptyList())
    }

    fun write(receipts: List<PendingDisplayReceipt>): Boolean {
        return preferences.edit()
            .apply {
                // An empty list deletes the key, which read then treats as no receipts.
                if (receipts.isEmpty()) {
                    remove(QUEUE_KEY)
                } else {
                    putString(QUEUE_KEY, json.encodeToString(receipts))
                }
            }
            .commit()
    }

    private companion object {
        const val QUEUE_KEY = "pending_memo_receipts"
    }
}

/*
 * Picks unposted receipts for one display whose deferral has passed; a request with no deferral
 * entry uses 0, so it is due at once.
 */
internal fun memoReceiptsToPost(
    receipts: List<PendingDisplayReceipt>,
    displayId: String,
    deferredUntil: Map<String, Long>,
    elapsed: Long,
) = receipts.filter {
    // With a deferral of 5000 and elapsed 4000, the receipt is skipped; once elapsed reaches 5000,
    // it is due.
    !it.posted && it.displayId == displayId && (deferredUntil[it.requestId] ?: 0L) <= elapsed
}
