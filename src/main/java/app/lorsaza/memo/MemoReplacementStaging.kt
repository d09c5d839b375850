/*
 * Stages a memo replacement screen on disk in a folder per id. prepare checks a snapshot,
 * downloads each required photo whose local copy fails validation, writes the snapshot JSON
 * atomically, then deletes files no longer listed. One mutex serializes every public call, so the
 * verified cache and the folder are never changed concurrently.
 */
package app.lorsaza.memo

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AtomicFile
import com.jallador.core.sha256
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

class MemoReplacementStaging(context: Context, private val client: MemoClient, val id: String) {
    /**
     * Parsing throws on a malformed id before the id is used as a folder name under filesDir.
     */
    init { UUID.fromString(id) }
    private val root = File(context.filesDir, "memo_replacement_staging/$id")
    private val work = Mutex()
    // (length, lastModified) of files whose hash and image have already been checked
    private val verified = mutableMapOf<String, Pair<Long, Long>>()

    /**
     * Only 64 lowercase hex characters pass, so a hash cannot name a path outside root.
     */
    fun file(hash: String): File { require(hash.matches(Regex("[a-f0-9]{64}"))); return File(root, "$hash.jpg") }
    private fun valid(hash: String): Boolean {
        val target = file(hash)
        // Empty files and files over 8,000,000 bytes fail, and their cache entry is dropped.
        if (!target.isFile || target.length() !in 1L..8_000_000L) { verified.remove(hash); return false }
        val key = target.length() to target.lastModified()
        // A cache hit needs both length and lastModified unchanged, so a rewritten file goes
        // through the full hash and decode again.
        if (verified[hash] == key) return true
        if (sha256(target.readBytes()) != hash) { verified.remove(hash); return false }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(target.path, bounds)
        // Caps the pixel count: 8000x4000 is exactly 32,000,000 and passes, while 8001x4000 fails.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth.toLong() * bounds.outHeight > 32_000_000L) return false
        // A real decode at reduced sample size proves the data is a usable image, and the bitmap
        // is freed at once; null counts as failure.
        BitmapFactory.decodeFile(target.path, BitmapFactory.Options().apply { inSampleSize = memoReplacementDecodeSampleSize(bounds.outWidth, bounds.outHeight) })?.recycle() ?: return false
        verified[hash] = key
        return true
    }
    /**
     * A missing or unparseable snapshot yields null rather than an exception.
     */
    suspend fun read(): MemoReplacementSnapshot? = work.withLock { runCatching { client.json.decodeFromString(MemoReplacementSnapshot.serializer(), AtomicFile(File(root, "snapshot.json")).readFully().decodeToString()) }.getOrNull() }
    suspend fun prepare(value: MemoReplacementSnapshot, token: String, progress: (Int, Int) -> Unit) = work.withLock { withContext(Dispatchers.IO) {
        value.validate(id, checkNotNull(value.snapshot.displayId))
        check(root.isDirectory || root.mkdirs())
        value.requiredMediaHashes.forEachIndexed { index, hash ->
            if (!valid(hash)) {
                // first throws if no memo carries this hash.
                val note = value.snapshot.memos.first { it.imageHash == hash }
                val bytes = client.savedPhoto("display/replacements/$id/memos/${note.id}/image?hash=$hash", token)
                check(bytes.size <= 8_000_000 && sha256(bytes) == hash)
                // Keeps 20 MB of headroom, so a 3 MB photo needs more than 23,000,000 usable
                // bytes.
                if (root.usableSpace <= bytes.size + 20_000_000L) error("Not enough storage to prepare this screen")
                val out = AtomicFile(file(hash)); val stream = out.startWrite()
                try { stream.write(bytes); out.finishWrite(stream) } catch (error: Exception) { out.failWrite(stream); throw error }
                check(valid(hash)) { "Memo photo could not be decoded" }
            }
            // Counts cached and downloaded photos alike, reporting for example 2 of 5 on the main
            // thread.
            withContext(Dispatchers.Main) { progress(index + 1, value.requiredMediaHashes.size) }
        }
        val snapshotFile = AtomicFile(File(root, "snapshot.json")); val stream = snapshotFile.startWrite()
        // The snapshot is written only after every photo passed, since any failure above throws
        // first.
        try { stream.write(client.json.encodeToString(MemoReplacementSnapshot.serializer(), value).toByteArray()); snapshotFile.finishWrite(stream) } catch (error: Exception) { snapshotFile.failWrite(stream); throw error }
        val keep = value.requiredMediaHashes.map { "$it.jpg" }.toSet() + "snapshot.json"
        root.listFiles()?.filter { it.name !in keep }?.forEach { it.delete() }
    } }
    suspend fun verifiedMedia(snapshot: MemoReplacementSnapshot) = work.withLock { snapshot.requiredMediaHashes.filter(::valid).toSet() }
    /**
     * Clearing the cache too keeps stale keys from matching files recreated later.
     */
    suspend fun clear() = work.withLock { verified.clear(); root.deleteRecursively(); Unit }
}
