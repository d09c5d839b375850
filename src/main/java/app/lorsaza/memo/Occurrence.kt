package app.lorsaza.memo

/** One run of a schedule, in epoch milliseconds; end is exclusive. */
data class Occurrence(val start: Long, val end: Long)
