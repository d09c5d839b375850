/*
 * Holds one memo's editable state as an immutable, kotlinx-serializable record, where omitted
 * identifiers get fresh random UUIDs.
 */
package app.lorsaza.memo

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The transient image bytes are never serialized and come back null after decoding; displayIds
 * defaults to a list holding only displayId, so displayId "a" gives ["a"].
 */
@Serializable
data class Editor(
    val id: String = UUID.randomUUID().toString(),
    val requestId: String = UUID.randomUUID().toString(),
    val version: Int = 0,
    val displayId: String,
    val schedule: MemoSchedule,
    val type: String = "text",
    val text: String = "",
    val theme: String = "light",
    val appearance: String? = "default",
    @Transient val image: ByteArray? = null,
    val photoUploadId: String = UUID.randomUUID().toString(),
    val imageHash: String? = null,
    val groupId: String? = null,
    val displayIds: List<String> = listOf(displayId),
    val important: Boolean = false,
    val askConfirmation: Boolean = false,
    val hideOnConfirmation: Boolean = false,
    val usesServerMemoOptions: Boolean = false,
    val sharedRoom: Boolean = false,
)
