/*
 * Downloads one note photo variant through the photo scheduler, then confirms the account identity
 * and note access are unchanged before staging the bytes on the IO dispatcher. A background job on
 * photoPersistence writes them later, while the caller gets the bytes at once.
 */
package app.lorsaza.memo

import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun MemoClient.cachedPhotoBytes(
    key: MemoPhotoKey,
    automatic: Boolean,
    identity: Pair<String, String>,
    noteId: String,
    hash: String,
    connectionToken: String,
    readScope: String,
    readEpoch: Long,
    sourceEpoch: Long,
    checkAccess: (Pair<String, String>, String, String) -> Unit,
): ByteArray {
    // The original variant adds no query parameter, and any other variant name is appended as
    // variant.
    val suffix = if (key.variant == "original") "" else "&variant=${key.variant}"
    val bytes = photoScheduler.run(automatic) {
        savedPhoto(
            "memos/${Uri.encode(noteId)}/image?hash=$hash$suffix",
            connectionToken,
        )
    }
    // If either the identity changes or the access refresh fails, nothing is cached.
    if (photoIdentity() != identity || !photoAccess.refresh(noteId, hash, tokenRemaining(connectionToken))) {
        throw IOException("Memo photo access changed")
    }
    withContext(Dispatchers.IO) {
        phonePhotos.stage(readScope, key, bytes, readEpoch, sourceEpoch)
    }
    if (photoIdentity() != identity) {
        throw IOException("Memo photo account changed")
    }
    checkAccess(identity, noteId, hash)
    // Access is checked again before persisting, since it may change while the write waits.
    photoPersistence.launch {
        // A failed check or write here is swallowed and never reaches the caller.
        runCatching {
            checkAccess(identity, noteId, hash)
            phonePhotos.write(readScope, key, bytes, readEpoch, sourceEpoch)
        }
    }
    return bytes
}
