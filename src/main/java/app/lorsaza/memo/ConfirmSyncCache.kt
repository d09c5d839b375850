/*
 * Passes the next sync and its bindings to the display cache's confirm step, but only while the
 * scope is active.
 */
package app.lorsaza.memo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun confirmSyncCache(
    scope: CoroutineScope,
    cache: DisplayCache,
    next: MemoSync,
    binding: MemoConnection,
    cacheBinding: Long
) {
    // A cancelled scope throws here, so confirm is skipped.
    scope.ensureActive()
    cache.confirm(next, binding, cacheBinding)
}
