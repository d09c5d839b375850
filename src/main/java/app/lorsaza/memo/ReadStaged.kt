/*
 * Thin wrapper that returns whatever snapshot the staging holds, possibly null.
 */
package app.lorsaza.memo

internal suspend fun readStaged(staging: MemoReplacementStaging): MemoReplacementSnapshot? = staging.read()
