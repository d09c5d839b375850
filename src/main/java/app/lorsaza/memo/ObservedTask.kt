/*
 * Pairs the cache's observe result with the binding's invalidation. Observe runs first and is
 * given the later of the local clock and next.serverTime.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState

internal fun observedTask(
    cache: DisplayCache,
    next: MemoSync,
    binding: MemoConnection,
    cacheBinding: Long,
    now: MutableLongState
): Pair<MemoSync?, DisplayReplicaInvalidation?> =
    cache.observe(next, binding, cacheBinding, maxOf(now.longValue, next.serverTime)) to
        cache.observed(binding)
