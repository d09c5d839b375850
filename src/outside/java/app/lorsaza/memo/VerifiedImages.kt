/*
 * Returns the verified image set that the cache reports for a saved sync.
 */
package app.lorsaza.memo

private fun loadVerifiedImages(cache: DisplayCache, saved: MemoSync): Set<String> =
    cache.verifiedImages(saved)
