/*
 * Serializable record of a connected phone, where only id and label are required and the other
 * fields fall back to their defaults when absent.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class ConnectedMemoPhone(
    val id: String,
    val label: String,
    val displayName: String? = null,
    val platform: String = "unknown",
    val profileVersion: Int = 0,
    val avatarPath: String? = null,
)
