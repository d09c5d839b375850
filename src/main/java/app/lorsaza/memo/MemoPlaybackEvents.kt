/*
 * Reconciles display settings and chooses the next memo occurrence to announce. pickMemoArrival
 * drops every pair whose arrivalKey is already in announced, so adding the returned pair's key to
 * that set excludes it next time. An empty or fully announced list yields null. The time values
 * compare as strings, and a note with neither publishedAt nor updatedAt sorts as the empty string.
 */
package app.lorsaza.memo

/**
 * Three-way merge of display settings against a common baseline.
 *
 * Each field changed on the remote wins, while fields the remote left
 * unchanged keep the local value. Orientation is always taken from the local
 * settings. Without a baseline the remote state is used, keeping only the
 * local orientation.
 */
fun mergeMemoDisplaySettings(
    baseline: DisplaySettings?,
    local: DisplaySettings,
    remote: DisplaySettings
): DisplaySettings {
    // Without a baseline, no field can be judged unchanged, so every field except orientation
    // comes from remote.
    if (baseline == null) return remote.copy(orientation = local.orientation)
    // Remote wins a conflict: with baseline name "A", local "B" and remote "C", the result is "C".
    // If remote is still "A", local "B" survives.
    return remote.copy(
        name = if (remote.name == baseline.name) local.name else remote.name,
        location = if (remote.location == baseline.location) local.location else remote.location,
        timeZone = if (remote.timeZone == baseline.timeZone) local.timeZone else remote.timeZone,
        weatherCity = if (remote.weatherCity == baseline.weatherCity) local.weatherCity else remote.weatherCity,
        orientation = local.orientation
    )
}

/** Stable identity for one occurrence of one note. */
fun arrivalKey(entry: Pair<MemoNote, Occurrence>): String =
    entry.first.id + ":" + entry.second.start

/** Newest unannounced arrival: by publish (or update) time, then occurrence start, then note id. */
fun pickMemoArrival(
    active: List<Pair<MemoNote, Occurrence>>,
    announced: Set<String>
): Pair<MemoNote, Occurrence>? = active
    .asSequence()
    .filterNot { announced.contains(arrivalKey(it)) }
    .maxWithOrNull(
        compareBy<Pair<MemoNote, Occurrence>>(
            { it.first.publishedAt ?: it.first.updatedAt.orEmpty() },
            { it.second.start },
            { it.first.id }
        )
    )
