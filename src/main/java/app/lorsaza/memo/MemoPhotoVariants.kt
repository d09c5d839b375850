/*
 * Maps a matching board-v1 variant to a photo key. It picks a slot by the requested size and
 * returns null if any check fails.
 */
package app.lorsaza.memo

fun MemoImageVariants.photoKey(hash: String, pixels: Int): MemoPhotoKey? {
    if (sourceHash != hash || profile != "board-v1") return null

    // For example, pixels 300 picks board512, while 256 or less picks board256.
    val slot = if (pixels <= 256) "board256" else "board512"
    val variant = if (pixels <= 256) variants.board256 else variants.board512

    if (variant.mime != "image/jpeg") return null
    if (variant.bytes !in 1..1200000) return null
    if (variant.width !in 1..512) return null
    if (variant.height !in 1..512) return null

    return runCatching {
        MemoPhotoKey(
            hash,
            slot,
            variant.sha256
        )
    }.getOrNull()
}
