/*
 * Checks the snapshot against the replacement and device ids before any staged media bytes are
 * copied into the cache.
 */
package app.lorsaza.memo

/** Validates the staged snapshot and writes its verified media into the display image cache. */
internal suspend fun installReplacementImages(
    snapshot: MemoReplacementSnapshot,
    status: MemoPhysicalReplacementStatus,
    device: MemoDisplay,
    staging: MemoReplacementStaging,
    displayCache: DisplayCache,
    binding: Long,
) {
    snapshot.validate(status.replacementId, device.id)
    // Every written image is tagged with binding.
    staging.verifiedMedia(snapshot).forEach { media -> displayCache.writeImage(media, staging.file(media).readBytes(), binding) }
}
