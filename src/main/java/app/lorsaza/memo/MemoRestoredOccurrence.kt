/*
 * Serializable value holding a note id, a version and an optional start that defaults to null.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoRestoredOccurrence(
    val noteId: String,
    val version: Int,
    val occurrenceStart: Long? = null,
)
