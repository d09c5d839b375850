/*
 * Prepares the cache for the next sync under cacheBinding, but only while the scope is still
 * active.
 */
package app.lorsaza.memo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal fun CoroutineScope.prepareDisplayCache(
    cache: DisplayCache,
    next: MemoSync,
    cacheBinding: Long,
) {
    ensureActive()
    cache.prepare(next, cacheBinding)
}
