/*
 * Fetches a note's image manifest for one hash with the given token, and decodes the response's
 * data field into MemoImageVariants.
 */
package app.lorsaza.memo

import android.net.Uri
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * getValue throws NoSuchElementException when the parsed object has no data key.
 */
internal suspend fun MemoClient.fetchImageManifest(
    noteId: String,
    hash: String,
    token: String?,
) = json.decodeFromJsonElement<MemoImageVariants>(
    json.parseToJsonElement(
        response("memos/${Uri.encode(noteId)}/image-manifest?hash=$hash", "GET", null, token).decodeToString(),
    ).jsonObject.getValue("data"),
)
