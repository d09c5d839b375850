/*
 * Holds the serializable status of a memo's physical replacement, which starts in the
 * "preparing_snapshot" state and may carry room, display, restoration and version details.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

/**
 * Every property with a default is optional when decoding, so input only needs replacement and
 * replacementId and the other fields fall back to their defaults.
 */
@Serializable
data class MemoPhysicalReplacementStatus(
    val replacement: Boolean,
    val replacementId: String,
    val committed: Boolean = false,
    val state: String = "preparing_snapshot",
    val owner: String? = null,
    val confirmed: Boolean = false,
    val room: MemoReplacementRoom? = null,
    val token: String? = null,
    val display: MemoDisplay? = null,
    val preparationToken: String? = null,
    val restoration: MemoReplacementRestoration? = null,
    val currentRevision: Int? = null,
    val currentSettingsVersion: Int? = null,
)
