package app.lorsaza.memo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Persist [bytes] for [hash], checking for cancellation before writing. */
suspend fun CoroutineScope.storeImage(
    cache: DisplayCache,
    hash: String,
    bytes: ByteArray,
    cacheBinding: Long,
) { ensureActive(); cache.writeImage(hash, bytes, cacheBinding) }
