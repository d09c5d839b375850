/*
 * Builds a new MemoSync snapshot by applying this change set to the installed one. It first checks
 * that protocol, display, binding epoch and revision all match. Then it applies the changes in
 * list order, keyed by memo id.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoDelta(
    val protocol: Int,
    val displayId: String,
    val bindingEpoch: String,
    val fromRevision: Int,
    val revision: Int,
    val serverTime: Long,
    val connectionState: String,
    val changes: List<MemoDeltaChange>,
) {
    fun applyTo(previous: MemoSync): MemoSync {
        // The delta must continue exactly from the snapshot's revision on the same display binding.
        check(protocol == 2 && previous.protocol == protocol && displayId == previous.displayId &&
            bindingEpoch == previous.bindingEpoch && fromRevision == previous.revision &&
            revision >= fromRevision) { "Memo delta does not match the installed snapshot" }
        // Keying by id lets a later upsert for the same id replace an earlier one; removing an id
        // that isn't present does nothing.
        val notes = previous.memos.associateBy { it.id }.toMutableMap()
        changes.forEach { change ->
            when (change.type) {
                "memo.upsert" -> {
                    val target = checkNotNull(change.target)
                    // A target for another display throws and aborts the whole apply, leaving
                    // previous untouched.
                    check(target.displayId == displayId)
                    notes[target.id] = target
                }
                "memo.remove" -> notes.remove(checkNotNull(change.id))
                else -> error("Unknown Memo delta event")
            }
        }
        // Memos with a null updatedAt sort as an empty string, so they come first; ties are broken
        // by id.
        return previous.copy(
            revision = revision,
            serverTime = serverTime,
            memos = notes.values.sortedWith(compareBy({ it.updatedAt ?: "" }, { it.id })),
            connectionState = connectionState,
        )
    }
}
