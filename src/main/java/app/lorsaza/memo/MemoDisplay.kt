/*
 * Describes one memo display as an immutable data record that kotlinx.serialization can encode and
 * decode.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

/**
 * When decoding, id, name, location and timeZone must be present, but every other property has a
 * default, so input that lacks them still decodes; for example, a missing orientation becomes
 * "landscape".
 */
@Serializable
data class MemoDisplay(
    val id: String,
    val name: String,
    val location: String,
    val timeZone: String,
    val orientation: String = "landscape",
    val revision: Int = 0,
    val appliedRevision: Int = 0,
    val lastSeenAt: String? = null,
    val settingsVersion: Int? = null,
    val role: String? = null,
    val memoWeekdaySchedules: Boolean = false,
    val needsReconnect: Boolean = false,
    val ownerMuted: Boolean = false,
    val ownerMutePhoneTimeZone: String? = null,
    val bindingEpoch: String? = null
)
