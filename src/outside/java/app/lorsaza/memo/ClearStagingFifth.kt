/*
 * Suspending extension that only delegates to the staging's clear and returns its result.
 */
package app.lorsaza.memo

internal suspend fun MemoReplacementStaging.clearStagingFifth() = clear()
