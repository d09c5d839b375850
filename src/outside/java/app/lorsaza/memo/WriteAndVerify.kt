package app.lorsaza.memo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Write [next] to the cache, then return the set of its images verified in the cache. */
suspend fun CoroutineScope.writeAndVerify(cache: DisplayCache, next: MemoSync, cacheBinding: Long): Set<String> { ensureActive(); cache.write(next, cacheBinding); return cache.verifiedImages(next) }
