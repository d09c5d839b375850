/*
 * Holds one image variant's digest, MIME type, byte count and pixel dimensions, serializable with
 * kotlinx.serialization.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoImageVariant(
    val sha256: String,
    val mime: String,
    val bytes: Int,
    val width: Int,
    val height: Int,
)
