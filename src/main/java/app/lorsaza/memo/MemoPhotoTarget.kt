/*
 * Serializable upload target holding a URL, a method string and a header map, each required when
 * decoding.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class MemoPhotoTarget(
    val url: String,
    val method: String,
    val headers: Map<String, String>,
)
