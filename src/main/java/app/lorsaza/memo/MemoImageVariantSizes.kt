package app.lorsaza.memo

import kotlinx.serialization.Serializable

/** Two display sizes of an image. */
@Serializable
data class MemoImageVariantSizes(
    val board256: MemoImageVariant,
    val board512: MemoImageVariant,
)
