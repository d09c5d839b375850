/*
 * Serializable record of a setup claim's owner, phone, room, time zone and replacement flag.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
internal data class SetupClaimStatus(
    val owner: String? = null,
    val phone: SetupClaimPhone? = null,
    val roomName: String? = null,
    val replacement: Boolean = false,
    val roomTimeZone: String? = null,
)
