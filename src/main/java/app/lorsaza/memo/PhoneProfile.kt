/*
 * Serializable profile record; displayName and avatarPath decode to null when absent, and the
 * other fields are required.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class PhoneProfile(
    val profileId: String,
    val email: String,
    val displayName: String? = null,
    val version: Int,
    val avatarPath: String? = null
)
