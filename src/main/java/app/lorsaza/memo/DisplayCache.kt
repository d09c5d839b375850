/*
 * Keeps an on-disk replica of a display's memo sync: a confirmed manifest, a staged candidate, an
 * invalidation record and JPEG images named by their SHA-256 hash. Images are written with
 * writeImage, then prepare stages the sync, and confirm commits it as the manifest and deletes the
 * candidate and invalidation files. Between confirms, observe layers hidden versions and retention
 * deadlines from newer server revisions over the receipt, and read returns the receipt with that
 * layer applied. Every mutating call passes a binding that must equal bindingVersion, so clear
 * cancels calls begun before a wipe.
 */
package app.lorsaza.memo

import android.util.AtomicFile
import com.jallador.core.sha256
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal class DisplayCache(
    context: MainActivity,
    private val client: MemoClient,
) {
    private val root = File(context.filesDir, "memo_replica")
    private val manifest = AtomicFile(File(root, "manifest.json"))
    private val candidate = AtomicFile(File(root, "candidate.json"))
    private val invalidations = AtomicFile(File(root, "invalidations.json"))
    /**
     * Maps an image hash to the size and modification time its file had when its content last
     * matched the hash, so unchanged files are not re-hashed.
     */
    private val verifiedImageFiles = mutableMapOf<String, ImageStamp>()
    /**
     * Raised only by clear; volatile so callers can read it without the lock and pass it back to
     * later calls.
     */
    @Volatile
    var bindingVersion = 0L
        private set
    /**
     * Highest revision passed to observe since the last clear; pruneInstalled reads it.
     */
    private var latestObservedRevision = 0

    private data class ImageStamp(val bytes: Long, val modified: Long)

    /**
     * Null when the manifest is missing or fails to decode; otherwise whatever confirmedFor yields
     * for this display id and the SHA-256 of the token.
     */
    private fun receipt(connection: MemoConnection) = runCatching {
        client.json.decodeFromString<DisplayReplicaReceipt>(manifest.readFully().decodeToString())
            .confirmedFor(connection.display.id, sha256(connection.token.toByteArray()))
    }.getOrNull()

    /**
     * Null when the file is missing or undecodable; display and credential are not checked here.
     */
    private fun hidden() = runCatching {
        client.json.decodeFromString<DisplayReplicaInvalidation>(invalidations.readFully().decodeToString())
    }.getOrNull()

    @Synchronized
    fun read(connection: MemoConnection): MemoSync? = receipt(connection)?.let { confirmed ->
        hidden()?.applyTo(confirmed, connection) ?: confirmed
    }

    /**
     * With no receipt the revision is compared with -1, so any stored record for this display and
     * credential with a non-negative revision is returned.
     */
    @Synchronized
    fun observed(connection: MemoConnection): DisplayReplicaInvalidation? =
        hidden()?.takeIf { invalidation ->
            invalidation.displayId == connection.display.id &&
                invalidation.credentialHash == sha256(connection.token.toByteArray()) &&
                invalidation.observedRevision > (receipt(connection)?.revision ?: -1)
        }

    @Synchronized
    fun observe(sync: MemoSync, connection: MemoConnection, binding: Long, at: Long): MemoSync? {
        if (binding != bindingVersion) throw CancellationException("Display connection changed")
        // Recorded before the receipt lookup, so a revision counts toward pruning even when
        // observe returns null.
        latestObservedRevision = max(latestObservedRevision, sync.revision)
        val confirmed = receipt(connection) ?: return null
        require(sync.revision >= confirmed.revision)
        val stored = hidden()?.takeIf {
            it.displayId == connection.display.id && it.credentialHash == sha256(connection.token.toByteArray())
        }
        // A record for another display or credential counts as absent and is overwritten below.
        require(sync.revision >= (stored?.observedRevision ?: 0))
        // Versions whose retention deadline has passed become hidden.
        val expired = (stored?.retainedUntil ?: emptyMap())
            .filterValues { it <= at }
            .keys
        // Hidden versions accumulate across observes until confirm deletes the record.
        val next = (stored?.hiddenVersions ?: emptySet()) +
            expired +
            memoInvalidatedVersions(confirmed, sync)
        val confirmable = memoConfirmableKeys(sync)
        val deadlines = memoMergeRetentionDeadlines(
            stored?.retainedUntil ?: emptyMap(),
            memoRetentionDeadlines(confirmed, sync),
            at,
        )
        // Also rewrites when a record exists, so observedRevision keeps advancing even once
        // nothing remains hidden.
        if (next.isNotEmpty() || stored != null || confirmable != memoConfirmableKeys(confirmed) || deadlines.isNotEmpty()) {
            val value = DisplayReplicaInvalidation(
                displayId = connection.display.id,
                credentialHash = sha256(connection.token.toByteArray()),
                observedRevision = sync.revision,
                hiddenVersions = next,
                confirmableKeys = confirmable,
                retainedUntil = deadlines,
                observedServerTime = sync.serverTime,
            )
            if (value != stored) {
                check(root.isDirectory || root.mkdirs())
                // On failure failWrite discards the partial file and the previous record stays
                // intact.
                val output = invalidations.startWrite()
                try {
                    output.write(client.json.encodeToString(value).toByteArray())
                    invalidations.finishWrite(output)
                } catch (reason: Exception) {
                    invalidations.failWrite(output)
                    throw reason
                }
            }
        }
        return read(connection)
    }

    @Synchronized
    fun prepare(sync: MemoSync, binding: Long) {
        if (binding != bindingVersion) throw CancellationException("Display connection changed")
        check(root.isDirectory || root.mkdirs())
        val verifiedImages = verifiedImages(sync)
        // Every image the sync references must already be on disk with matching content, so
        // writeImage has to run first.
        check(sync.memos.all { it.imageHash == null || it.imageHash in verifiedImages })
        val output = candidate.startWrite()
        try {
            output.write(client.json.encodeToString(sync).toByteArray())
            candidate.finishWrite(output)
        } catch (reason: Exception) {
            candidate.failWrite(output)
            throw reason
        }
    }

    @Synchronized
    fun confirm(sync: MemoSync, connection: MemoConnection, binding: Long) {
        if (binding != bindingVersion) throw CancellationException("Display connection changed")
        check(root.isDirectory || root.mkdirs())
        val output = manifest.startWrite()
        val snapshot = DisplayReplicaReceipt(
            displayId = connection.display.id,
            credentialHash = sha256(connection.token.toByteArray()),
            appliedRevision = sync.revision,
            snapshot = sync,
        )
        // Refuses to write a receipt that would not be accepted back for its own display and
        // credential.
        check(snapshot.confirmedFor(connection.display.id, snapshot.credentialHash) != null)
        try {
            output.write(client.json.encodeToString(snapshot).toByteArray())
            manifest.finishWrite(output)
        } catch (reason: Exception) {
            manifest.failWrite(output)
            throw reason
        }
        // The candidate and invalidation layer are deleted only after the manifest commit
        // succeeds.
        candidate.delete()
        invalidations.delete()
    }

    @Synchronized
    fun pruneInstalled(sync: MemoSync, connection: MemoConnection, binding: Long) {
        // A stale binding here makes the call return silently rather than throw.
        val confirmed = receipt(connection)?.revision
        if (!memoCanPruneInstalled(
                bindingMatches = binding == bindingVersion,
                installedRevision = confirmed,
                cleanupRevision = sync.revision,
                latestObservedRevision = latestObservedRevision,
            )
        ) return
        prune(sync)
    }

    fun file(hash: String): File {
        // Only 64 lowercase hex characters are accepted, so the name always stays directly inside
        // root.
        require(hash.matches(Regex("[a-f0-9]{64}")))
        return File(root, "$hash.jpg")
    }

    @Synchronized
    fun writeImage(hash: String, bytes: ByteArray, binding: Long) {
        if (binding != bindingVersion) throw CancellationException("Display connection changed")
        check(root.isDirectory || root.mkdirs())
        // The bytes must hash to the name they are stored under.
        check(sha256(bytes) == hash)
        val atomic = AtomicFile(file(hash))
        val output = atomic.startWrite()
        try {
            output.write(bytes)
            atomic.finishWrite(output)
        } catch (reason: Exception) {
            atomic.failWrite(output)
            throw reason
        }
        // Stamped after the commit, so verifiedImages can accept this file without reading it.
        verifiedImageFiles[hash] = ImageStamp(file(hash).length(), file(hash).lastModified())
    }

    @Synchronized
    fun verifiedImages(sync: MemoSync): Set<String> = sync.memos
        .asSequence()
        .mapNotNull { it.imageHash }
        .distinct()
        .filter { hash ->
            runCatching {
                val image = file(hash)
                if (!image.isFile) {
                    verifiedImageFiles.remove(hash)
                    return@runCatching false
                }
                val stamp = ImageStamp(image.length(), image.lastModified())
                // For example, a file still 52000 bytes long with the stamped modification time
                // passes without being hashed.
                if (verifiedImageFiles[hash] == stamp) return@runCatching true
                val current = image.readBytes()
                (sha256(current) == hash).also { verified ->
                    if (verified) verifiedImageFiles[hash] = stamp else {
                        verifiedImageFiles.remove(hash)
                        // A file whose content does not match its name is deleted; any exception
                        // also counts as unverified.
                        image.delete()
                    }
                }
            }.getOrDefault(false)
        }
        .toSet()

    private fun prune(sync: MemoSync) {
        // Deletes every JPEG in root that the given sync does not reference and forgets its stamp.
        val keep = sync.memos.mapNotNull { it.imageHash }.toSet()
        root.listFiles().orEmpty()
            .filter { it.extension == "jpg" && it.nameWithoutExtension !in keep }
            .forEach {
                it.delete()
                verifiedImageFiles.remove(it.nameWithoutExtension)
            }
    }

    /**
     * Sums only files directly in root, without the lock; 0 when root does not exist.
     */
    fun sizeBytes(): Long = root.listFiles().orEmpty().sumOf { it.length() }

    @Synchronized
    fun clear() {
        // Raising the binding makes any operation carrying the old value throw
        // CancellationException.
        bindingVersion += 1
        latestObservedRevision = 0
        verifiedImageFiles.clear()
        root.deleteRecursively()
    }
}
