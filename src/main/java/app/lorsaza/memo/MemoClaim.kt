/*
 * Serializable claim record that needs id, name and timeZone; the other fields default to null.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable data class MemoClaim(
    val id: String,
    val name: String,
    val timeZone: String,
    val expiresAt: String? = null,
    val displayId: String? = null,
    val kind: String? = null,
    val role: String? = null
)
