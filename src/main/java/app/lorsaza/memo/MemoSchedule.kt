package app.lorsaza.memo

import kotlinx.serialization.Serializable

/**
 * Serializable schedule record where only startLocal and endLocal are required, so decoded input
 * that lacks any other field gets that field's default.
 */
@Serializable
data class MemoSchedule(
    val startLocal: String,
    val endLocal: String,
    val allDay: Boolean = false,
    val repeat: String = "none",
    val until: String? = null,
    val timeZone: String = "",
    val immediate: Boolean = false,
    val firstStartMs: Long? = null,
    val firstEndMs: Long? = null,
    val notified: Boolean = false,
)
