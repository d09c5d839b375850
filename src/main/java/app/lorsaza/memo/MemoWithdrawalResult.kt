/*
 * Serializable outcome: whether anything was removed, and which targets, empty by default.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class MemoWithdrawalResult(
    val removed: Boolean,
    val removedTargets: List<RemovedMemoTarget> = emptyList(),
)
