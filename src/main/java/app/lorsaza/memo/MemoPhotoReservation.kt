/*
 * Serializable photo reservation whose sha256, mime and upload fields may be absent and then
 * decode as null.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class MemoPhotoReservation(
    val id: String,
    val state: String,
    val sha256: String? = null,
    val mime: String? = null,
    val upload: MemoPhotoTarget? = null,
)
