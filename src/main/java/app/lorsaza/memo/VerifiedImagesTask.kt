/*
 * Returns the display cache's set of verified images for the next sync.
 */
package app.lorsaza.memo

internal fun verifiedImagesTask(
    cache: DisplayCache,
    next: MemoSync
): Set<String> = cache.verifiedImages(next)
