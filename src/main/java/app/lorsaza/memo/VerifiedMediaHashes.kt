/*
 * Suspending extension that forwards the snapshot to verifiedMedia and returns its result
 * unchanged.
 */
package app.lorsaza.memo

internal suspend fun MemoReplacementStaging.verifiedMediaHashes(
    snapshot: MemoReplacementSnapshot,
) = verifiedMedia(snapshot)
