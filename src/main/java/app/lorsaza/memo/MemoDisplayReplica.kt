/*
 * Works out which replicated memo keys stay valid when a newer sync snapshot replaces a confirmed
 * one, and how long an edited but still active memo may keep showing its old version. Each key
 * joins memo id, version and a SHA-256 digest of author id and name, so changing any of them gives
 * a new key. memoInvalidatedVersions and memoRetentionDeadlines both match confirmed memos to
 * candidate memos by id. Deadlines from successive rounds are folded together by
 * memoMergeRetentionDeadlines.
 */
package app.lorsaza.memo

import com.jallador.core.sha256

/**
 * Extracts a room label from a display name by dropping a trailing "Screen" suffix.
 * Returns null for names with control characters or without a usable label.
 */
fun memoRoomName(value: String): String? {
    // Line and paragraph separators are rejected along with ISO control characters.
    if (value.any { it.isISOControl() || it == '\u2028' || it == '\u2029' }) return null
    // "  Kitchen   Screen " becomes "Kitchen". A bare "Screen" is left as is because the pattern
    // needs whitespace before it, so the check below rejects it.
    val room = value.trim().replace(Regex("\\s+Screen$", RegexOption.IGNORE_CASE), "").trim()
    return room.takeIf {
        it.isNotEmpty() && it.length <= 60 && !it.equals("Screen", ignoreCase = true)
    }
}

fun memoReplicaKey(memo: MemoNote): String {
    // The NUL separator keeps ("ab","c") and ("a","bc") distinct. A null part and an empty part
    // give the same digest.
    val identity = "${memo.authorId.orEmpty()}\u0000${memo.authorName.orEmpty()}"
    val digest = sha256(identity.toByteArray(Charsets.UTF_8))
    return "${memo.id}:${memo.version}:$digest"
}

fun memoInvalidatedVersions(confirmed: MemoSync, candidate: MemoSync): Set<String> {
    // A candidate older than the confirmed snapshot throws IllegalArgumentException.
    require(candidate.revision >= confirmed.revision)
    if (
        candidate.connectionState != "connected" ||
        confirmed.bindingEpoch != null && candidate.bindingEpoch != confirmed.bindingEpoch
    ) {
        // When disconnected, or when the binding epoch changed, every confirmed key is
        // invalidated. A null confirmed epoch skips the epoch test.
        return confirmed.memos.map(::memoReplicaKey).toSet()
    }
    // For duplicate ids the last memo wins.
    val latestById = candidate.memos.associateBy { it.id }
    return confirmed.memos.filterNot { old ->
        val newer = latestById[old.id] ?: return@filterNot false
        // A memo that vanished, moved display, is off or is hidden stays in the result, meaning it
        // is invalidated.
        if (newer.displayId != old.displayId || !isOn(newer) || memoHiddenForCurrentOccurrence(newer, candidate.serverTime)) return@filterNot false
        // With an identical key, the memo is kept when its schedule is unchanged or currently
        // active. A schedule that throws counts as inactive.
        if (memoReplicaKey(old) == memoReplicaKey(newer)) {
            if (old.schedule == newer.schedule) return@filterNot true
            if (runCatching { newer.schedule.active(candidate.serverTime) }.getOrNull() != null) return@filterNot true
        }
        // Otherwise the old key survives only if the edit may keep its active occurrence.
        memoCanRetainActiveEdit(old, newer, candidate.serverTime)
    }.map(::memoReplicaKey).toSet()
}

/**
 * A memo is hidden only when its acknowledgement matches the start of the current occurrence, so
 * each new occurrence shows it again.
 */
private fun memoHiddenForCurrentOccurrence(note: MemoNote, at: Long): Boolean =
    note.askConfirmation && note.hideOnConfirmation &&
        runCatching { note.schedule.active(at) }.getOrNull()?.let { note.acknowledgedFor == it.start } == true

/**
 * True when an edited memo keeps its identity and author, is on, not hidden, and both the saved and
 * the next version have an active occurrence at [at].
 */
fun memoCanRetainActiveEdit(saved: MemoNote, next: MemoNote, at: Long): Boolean =
    saved.id == next.id &&
        saved.displayId == next.displayId &&
        next.version >= saved.version &&
        saved.authorId == next.authorId &&
        saved.authorName == next.authorName &&
        isOn(saved) &&
        isOn(next) &&
        !memoHiddenForCurrentOccurrence(next, at) &&
        runCatching {
            // A schedule that throws makes the edit non-retainable.
            saved.schedule.active(at) != null && next.schedule.active(at) != null
        }.getOrDefault(false)

/**
 * Nothing is confirmable while not connected.
 */
fun memoConfirmableKeys(snapshot: MemoSync): Set<String> =
    if (snapshot.connectionState != "connected") emptySet() else snapshot.memos.asSequence()
        .filter { isOn(it) && it.askConfirmation && !memoHiddenForCurrentOccurrence(it, snapshot.serverTime) }
        .map(::memoReplicaKey)
        .toSet()

/**
 * A null set means nothing was observed to compare against, so every note counts as current.
 */
fun memoConfirmationIsCurrent(note: MemoNote, observedKeys: Set<String>?): Boolean =
    observedKeys == null || memoReplicaKey(note) in observedKeys

fun memoRetentionDeadlines(confirmed: MemoSync, candidate: MemoSync): Map<String, Long> =
    confirmed.memos.mapNotNull { old ->
        val newer = candidate.memos.lastOrNull { it.id == old.id } ?: return@mapNotNull null
        val key = memoReplicaKey(old)
        // Unchanged keys and non-retainable edits get no deadline.
        if (key == memoReplicaKey(newer) || !memoCanRetainActiveEdit(old, newer, candidate.serverTime)) return@mapNotNull null
        val oldWindow = old.schedule.active(candidate.serverTime) ?: return@mapNotNull null
        val newWindow = newer.schedule.active(candidate.serverTime) ?: return@mapNotNull null
        // The earlier end wins. An old window ending at 1000 and a new one at 800 give 800.
        key to minOf(oldWindow.end, newWindow.end)
    }.toMap()

fun memoMergeRetentionDeadlines(
    previous: Map<String, Long>,
    incoming: Map<String, Long>,
    at: Long,
): Map<String, Long> = (previous.keys + incoming.keys).associateWith { key ->
    val prior = previous[key]
    // An expired prior deadline stays frozen. Otherwise incoming replaces it, falling back to
    // prior. With previous 500 and incoming 900, at 600 the result is 500 and at 400 it is 900.
    // Every key comes from one of the maps, so checkNotNull holds.
    if (prior != null && prior <= at) prior else incoming[key] ?: checkNotNull(prior)
}

/**
 * Pruning is allowed only when the binding matches, the installed revision is exactly the cleanup
 * revision, and no newer revision has been observed.
 */
fun memoCanPruneInstalled(
    bindingMatches: Boolean,
    installedRevision: Int?,
    cleanupRevision: Int,
    latestObservedRevision: Int,
): Boolean =
    bindingMatches && installedRevision == cleanupRevision &&
        latestObservedRevision <= cleanupRevision
