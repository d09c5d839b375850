package app.lorsaza.memo

import kotlinx.serialization.Serializable

/** Metadata for one generated Memo image variant set. */
@Serializable
data class MemoImageVariants(
    val sourceHash: String,
    val profile: String,
    val variants: MemoImageVariantSizes,
)
