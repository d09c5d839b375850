/*
 * Serializable record pairing a revision number with restored memo occurrences, which default to
 * empty.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoReplacementRestoration(
    val throughRevision: Int,
    val baselineMemoKeys: List<MemoRestoredOccurrence> = emptyList(),
)
