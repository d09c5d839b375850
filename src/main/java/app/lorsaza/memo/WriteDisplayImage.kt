/*
 * Throws CancellationException if the scope is no longer active; otherwise writes the image bytes
 * to the cache under hash.
 */
package app.lorsaza.memo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal fun CoroutineScope.writeDisplayImage(
    cache: DisplayCache,
    hash: String,
    bytes: ByteArray,
    cacheBinding: Long,
) {
    ensureActive()
    cache.writeImage(hash, bytes, cacheBinding)
}
