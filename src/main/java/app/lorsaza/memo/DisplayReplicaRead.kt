/*
 * Restores a binding's cached replica state for the caller as one triple.
 */
package app.lorsaza.memo

// Reads the cached replica for the binding, its verified images (empty when there is no replica)
// and the binding's observed invalidation.
internal fun readRestoredReplica(cache: DisplayCache, binding: MemoConnection): Triple<MemoSync?, Set<String>, DisplayReplicaInvalidation?> {
    val replica = cache.read(binding)
    // A null replica skips verification and yields an empty image set.
    val images = replica?.let(cache::verifiedImages).orEmpty()
    return Triple(replica, images, cache.observed(binding))
}
