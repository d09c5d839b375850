/*
 * Suspending extension returning whatever the staging's read yields, with no handling of its own.
 */
package app.lorsaza.memo

internal suspend fun MemoReplacementStaging.readStagedSnapshot() = read()
