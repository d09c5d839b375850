/*
 * Serializable record of a pending display for one note occurrence, which can be checked against a
 * note and start time.
 */
package app.lorsaza.memo

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class PendingDisplayReceipt(
    val displayId: String,
    val noteId: String,
    val memoVersion: Int,
    val occurrenceStart: Long,
    val occurrenceEnd: Long,
    val requestId: String = UUID.randomUUID().toString(),
    val posted: Boolean = false,
) {
    /**
     * True only if display id, note id, version and occurrence start all match, so a changed note
     * version makes the receipt stale; occurrenceEnd, requestId and posted are not compared.
     */
    fun matches(
        note: MemoNote,
        start: Long,
    ): Boolean =
        displayId == note.displayId &&
            noteId == note.id &&
            memoVersion == note.version &&
            occurrenceStart == start
}
