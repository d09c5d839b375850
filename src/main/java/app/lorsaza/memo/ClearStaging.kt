/*
 * Discards whatever the given staging holds by delegating to its clear call.
 */
package app.lorsaza.memo

internal suspend fun clearStaging(staging: MemoReplacementStaging) = staging.clear()
