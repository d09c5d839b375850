/*
 * Serializable record of whether a memo was removed or archived, plus any removed targets.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class MemoArchiveResult(
    val removed: Boolean,
    val archived: Boolean,
    val removedTargets: List<RemovedMemoTarget> = emptyList(),
)
