/*
 * Identifies one cached photo by source hash, variant and content hash, checking all three on
 * construction and deriving its disk and bitmap names.
 */
package app.lorsaza.memo

data class MemoPhotoKey(
    val sourceHash: String,
    val variant: String = "original",
    val contentHash: String = sourceHash,
) {
    init {
        require(sourceHash.matches(Regex("[a-f0-9]{64}")))
        require(contentHash.matches(Regex("[a-f0-9]{64}")))
        require(variant in setOf("original", "board256", "board512"))
        // An original's content is its source, so both hashes must be equal.
        require(variant != "original" || sourceHash == contentHash)
    }

    // Originals are stored under the source hash; variants also carry their
    // variant name and content hash.
    val fileKey: String
        get() = if (variant == "original") sourceHash else "$sourceHash.$variant.$contentHash"

    val bitmapKey: String
        get() = "$sourceHash/$variant/$contentHash"
}
