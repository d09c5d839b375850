/*
 * Delegates a cached photo lookup for a scope, key and epoch to phonePhotos.
 */
package app.lorsaza.memo

suspend fun MemoClient.cachedPhotoRead(
    scope: String,
    key: MemoPhotoKey,
    epoch: Long,
) = phonePhotos.read(scope, key, epoch)
