/*
 * Holds one memo note as an immutable value that kotlinx.serialization can encode and decode; only
 * the first seven properties are required, and every later one has a default.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

/**
 * Decoding input that lacks a defaulted property fills in that default, while a missing required
 * property makes decoding fail. Because every property is val, changes go through copy().
 */
@Serializable
data class MemoNote(
    val id: String,
    val displayId: String,
    val version: Int,
    val type: String,
    val text: String,
    val theme: String,
    val schedule: MemoSchedule,
    val imageHash: String? = null,
    val status: String = "scheduled",
    val synced: Boolean = false,
    val reminderStarts: List<Long> = emptyList(),
    val updatedAt: String? = null,
    val publishedAt: String? = null,
    val appearance: String? = null,
    val authorId: String? = null,
    val authorName: String? = null,
    val groupId: String? = null,
    val important: Boolean = false,
    val askConfirmation: Boolean = false,
    val hideOnConfirmation: Boolean = false,
    val acknowledgedFor: Long? = null,
    val imageVariants: MemoImageVariants? = null,
    val technicalSynced: Boolean? = null,
)
