/*
 * Tracks which id is playing within a list of ids, together with a pending run of newly arrived
 * ids to play first, a resume point to return to after that run, and back and forward stacks.
 * update replaces the list and repairs the position around ids that vanished or appeared. advance
 * moves forward by taking the forward stack first, then the pending run, then the resume point,
 * then a shuffle pick or the wrapped next id. previous and select move through history. All state
 * sits in one PlaybackPosition value, and the history is capped at 100 entries.
 */
package com.jallador.core

class PlaybackOrder(position: PlaybackPosition = PlaybackPosition()) {
    /**
     * Each change replaces this whole value through copy or a new PlaybackPosition instead of
     * editing it in place.
     */
    private var value = position

    val current: String? get() = value.current

    /**
     * The ids and pending lists are rebuilt with toList, and the other fields are carried over by
     * copy.
     */
    fun snapshot(): PlaybackPosition = value.copy(ids = value.ids.toList(), pending = value.pending.toList())

    fun reset() {
        value = PlaybackPosition()
    }

    fun update(incoming: List<String>, newMemoriesFirst: Boolean = true): String? {
        // distinct keeps the first occurrence of each id, and an empty result clears all state.
        val ids = incoming.distinct()
        if (ids.isEmpty()) {
            reset()
            return null
        }

        // The first non-empty list starts playback at its first id.
        if (value.ids.isEmpty()) {
            value = PlaybackPosition(ids, ids.first())
            return current
        }

        // Takes the old pending ids plus the ids new to the list, restricted to ids that are still
        // present; for example, old [a,b] and incoming [a,b,c,d] give [c,d].
        val addedRun = if (newMemoriesFirst) {
            (value.pending + ids.filterNot(value.ids::contains)).distinct().filter(ids::contains)
        } else {
            emptyList()
        }

        // This is the first surviving id after the old current in the old order; for example, old
        // [a,b,c] with current b and incoming [a,c] gives c.
        val currentAfterRemoval = successor(value.ids, value.current) { it in ids }
        // A new resume point is set only when the current id was removed and an added run takes
        // over, so the removed id's successor plays after that run.
        val resume = value.resume?.takeIf { it in ids }
            ?: if (value.current !in ids && addedRun.isNotEmpty()) currentAfterRemoval else null

        val newCurrent = when {
            value.current in ids -> value.current
            addedRun.isNotEmpty() -> addedRun.first()
            currentAfterRemoval != null -> currentAfterRemoval
            else -> ids.first()
        }
        // The new current is dropped from pending, and history and future keep only ids that are
        // still in the list.
        value = PlaybackPosition(
            ids = ids,
            current = newCurrent,
            pending = addedRun.filterNot { it == newCurrent },
            resume = resume,
            history = value.history.filter(ids::contains).takeLast(100),
            future = value.future.filter(ids::contains)
        )
        return current
    }

    fun advance(
        shuffle: Boolean = false,
        newMemoriesFirst: Boolean = true,
        choose: (List<String>) -> String = { it.random() }
    ): String? {
        val ids = value.ids
        if (ids.isEmpty()) return null
        val playedId = value.current
        // The id being left is pushed onto history, which keeps the last 100 entries.
        val history = (value.history + listOfNotNull(playedId)).takeLast(100)
        // Ids stacked by previous() take priority over every other rule.
        if (value.future.isNotEmpty()) {
            val preservedFuture = value.future.drop(1)
            val nextId = value.future.first()
            value = value.copy(current = nextId, history = history, future = preservedFuture)
            return current
        }
        val addedRun = if (newMemoriesFirst) {
            value.pending.filter { it in ids && it != value.current }
        } else {
            // When newMemoriesFirst is off, the pending run and resume point are discarded.
            value = value.copy(pending = emptyList(), resume = null)
            emptyList()
        }
        if (addedRun.isNotEmpty()) {
            // Without a saved resume point, this resumes at the first id after current outside the
            // run; for example, ids [a,b,c,d] with current a and pending [c,d] give current c,
            // pending [d] and resume b.
            val resume = value.resume ?: successor(ids, value.current) { it !in addedRun }
            value = value.copy(current = addedRun.first(), pending = addedRun.drop(1), resume = resume)
        } else {
            // A resume point takes priority over shuffle and is cleared once it is used.
            val savedResume = value.resume?.takeIf { it in ids }
            val candidates = ids.filter { it != value.current }
            // With one id, there are no candidates, so the wrapped successor returns that same id.
            val nextId = savedResume ?: if (shuffle && candidates.isNotEmpty()) {
                choose(candidates)
            } else {
                successor(ids, value.current) { true }
            }
            // Rejects a choose function that returns an id outside the list.
            require(nextId in ids) { "Playback selection must be available." }
            value = value.copy(current = nextId, pending = emptyList(), resume = null)
        }
        value = value.copy(history = history)
        return current
    }

    fun select(id: String): String? {
        // Throws IllegalArgumentException for an unknown id, and clears the resume point and the
        // forward stack.
        require(id in value.ids) { "This memory is not downloaded." }
        val pending = value.pending.filterNot { it == id }
        val history = (value.history + listOfNotNull(value.current)).takeLast(100)
        value = value.copy(
            current = id,
            pending = pending,
            resume = null,
            history = history,
            future = emptyList()
        )
        return current
    }

    fun previous(): String? {
        // Entries that have left the list are skipped; with no history, the position stays as it
        // is.
        val history = value.history.filter { it in value.ids }
        if (history.isEmpty()) return current
        // The current id goes to the front of the forward stack, so advance returns to it first.
        val future = (listOfNotNull(value.current) + value.future).take(100)
        val previousId = history.last()
        value = value.copy(current = previousId, history = history.dropLast(1), future = future)
        return current
    }

    // First allowed id after current, wrapping around the list; starts at the beginning when current is absent.
    private fun successor(ids: List<String>, current: String?, allowed: (String) -> Boolean): String? {
        if (ids.isEmpty()) return null
        val start = ids.indexOf(current).takeIf { it >= 0 } ?: -1
        // Because offsets cover every index, current is checked last; for example, ids [a,b,c]
        // with current c check a, b and then c.
        return ids.indices.firstNotNullOfOrNull { offset -> ids[(start + offset + 1) % ids.size].takeIf(allowed) }
    }
}
