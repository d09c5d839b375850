/*
 * Caches memo photos per account: a SHA-256 digest of the identity names a subdirectory under
 * root, and photo bytes live there as .jpg files and also in an access-ordered memory map.
 * activate switches the scope, advances the generation and wipes all state and every other
 * directory. Callers take epoch, and optionally sourceEpoch, and pass them back to read, stage and
 * write, which throw IOException when either has moved on. Public methods synchronize on the
 * instance, so the maps and counters are only touched under that lock.
 */
package app.lorsaza.memo

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

/**
 * Hex-encodes the SHA-256 of the bytes as 64 lowercase characters, the same shape MemoPhotoKey
 * requires of its hashes.
 */
fun memoPhotoDigest(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

// Per-account photo cache: files on disk under a digest of the account identity,
// plus an access-ordered in-memory layer bounded by memoryLimit. Every operation
// is checked against the active scope and its generation.
class MemoPhotoCache(
    private val root: File,
    private val diskLimit: Long = 128L shl 20,
    private val memoryLimit: Long = 12L shl 20,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Incremented on every scope change, so an expected value captured earlier fails the checks in
     * read, stage and write.
     */
    private var generation = 0L
    @Volatile private var activeScope: String? = null
    val scope: String? get() = activeScope
    /**
     * The true flag orders iteration from least to most recently accessed, which remember relies
     * on to pick the entry to evict.
     */
    private val memory = LinkedHashMap<String, ByteArray>(16, .75f, true)
    /**
     * Keys held only in memory with no file written yet; read returns these without touching disk,
     * and write always persists them.
     */
    private val staged = linkedSetOf<String>()
    /**
     * Length and modification time recorded after the last verified read or write; a matching
     * stamp lets read skip re-hashing.
     */
    private val verified = linkedMapOf<String, Stamp>()
    private val sourceVersions = linkedMapOf<String, Long>()
    /**
     * Running sum of the array sizes in memory, kept in step by remember and forget.
     */
    private var memoryBytes = 0L
    private data class Stamp(val bytes: Long, val modified: Long)

    @Synchronized
    fun activate(identity: String?) {
        val next = identity?.toByteArray()?.let(::memoPhotoDigest)
        /**
         * Re-activating the same non-null scope keeps everything, while a null identity always
         * resets, so a second sign-out still clears.
         */
        if (next == activeScope && next != null) return
        activeScope = next
        generation++
        memory.clear()
        verified.clear()
        sourceVersions.clear()
        staged.clear()
        memoryBytes = 0
        /**
         * Keeps only the new account's directory; with a null identity every entry under root is
         * deleted.
         */
        root.listFiles()?.filterNot { it.name == next }?.forEach { it.deleteRecursively() }
    }

    @Synchronized
    fun epoch(scope: String): Long =
        if (scope != activeScope) throw IOException("Memo photo account changed")
        else generation

    // Per-source version, advanced by remove(). Callers capture it and pass it
    // back to stage/write so a change in access between the two is detected.
    @Synchronized
    fun sourceEpoch(scope: String, hash: String): Long {
        epoch(scope)
        return sourceVersions[hash] ?: 0L
    }

    private fun file(scope: String, key: MemoPhotoKey): File {
        epoch(scope)
        return File(File(root, scope), "${key.fileKey}.jpg")
    }

    fun read(scope: String, hash: String, expected: Long): ByteArray? =
        read(scope, MemoPhotoKey(hash), expected)

    @Synchronized
    fun read(scope: String, key: MemoPhotoKey, expected: Long): ByteArray? {
        if (expected != epoch(scope)) throw IOException("Memo photo account changed")
        val name = key.fileKey
        // A staged copy is served straight from memory because no file backs it yet.
        memory[name]?.takeIf { name in staged }?.let { return it }
        val file = file(scope, key)
        if (!file.isFile) { forget(name); return null }
        val stamp = Stamp(file.length(), file.lastModified())
        // A memory hit counts only while the file still has the stamp from its last verification,
        // so a file changed on disk is read again.
        memory[name]?.takeIf { verified[name] == stamp }?.let { return it }
        val bytes = try {
            file.readBytes()
        } catch (e: IOException) {
            forget(name); return null
        }
        // Bytes are hashed only when the stamp is unknown or differs; a mismatch with contentHash
        // deletes the file.
        if (verified[name] != stamp && memoPhotoDigest(bytes) != key.contentHash) {
            file.delete(); forget(name); return null
        }
        remember(name, bytes)
        // Touching the modification time marks the photo as recently used for eviction in write,
        // so the stamp is taken afterwards.
        file.setLastModified(now())
        verified[name] = Stamp(file.length(), file.lastModified())
        return bytes
    }

    @Synchronized
    fun stage(
        scope: String,
        key: MemoPhotoKey,
        bytes: ByteArray,
        expected: Long,
        sourceEpoch: Long? = null,
    ) {
        if (expected != epoch(scope)) {
            throw IOException("Memo photo account changed")
        }
        if (sourceEpoch != null && sourceEpoch != sourceEpoch(scope, key.sourceHash)) {
            throw IOException("Memo photo access changed")
        }
        // Limits a photo to 8,000,000 bytes and requires the bytes to hash to contentHash before
        // anything is cached.
        require(bytes.size <= 8_000_000 && memoPhotoDigest(bytes) == key.contentHash) {
            "Memo photo checksum mismatch"
        }
        remember(key.fileKey, bytes)
        // remember keeps nothing larger than memoryLimit, so only a key it actually stored is
        // marked staged.
        if (key.fileKey in memory) staged += key.fileKey
    }

    @Throws(IOException::class)
    fun write(scope: String, hash: String, bytes: ByteArray, expected: Long) =
        write(scope, MemoPhotoKey(hash), bytes, expected)

    @Synchronized
    @Throws(IOException::class)
    fun write(
        scope: String,
        key: MemoPhotoKey,
        bytes: ByteArray,
        expected: Long,
        sourceEpoch: Long? = null,
    ) {
        if (expected != epoch(scope)) {
            throw IOException("Memo photo account changed")
        }
        if (sourceEpoch != null && sourceEpoch != sourceEpoch(scope, key.sourceHash)) {
            throw IOException("Memo photo access changed")
        }
        require(bytes.size <= 8_000_000 && memoPhotoDigest(bytes) == key.contentHash) {
            "Memo photo checksum mismatch"
        }
        val name = key.fileKey
        val output = file(scope, key)
        // Skip the write when a verified copy is already on disk; a staged
        // in-memory copy is always written through.
        if (name !in staged && read(scope, key, expected) != null) return
        output.parentFile!!.takeIf { it.isDirectory || it.mkdirs() }
            ?: throw IOException("Cannot cache Memo photo")
        // Writing to a uniquely named hidden file and renaming it over the target keeps a partly
        // written .jpg from appearing; finally removes the temp file if the rename failed.
        val pending = File(output.parentFile, ".$name.${UUID.randomUUID()}.pending")
        try {
            FileOutputStream(pending).use { it.write(bytes); it.fd.sync() }
            if (!pending.renameTo(output)) throw IOException("Cannot cache Memo photo")
        } finally { pending.delete() }
        output.setLastModified(now())
        verified[name] = Stamp(output.length(), output.lastModified())
        remember(name, bytes)
        staged -= name
        // Disk bytes are what the limit bounds: evict least recently used photos first.
        val files = output.parentFile!!.listFiles().orEmpty()
        // The total counts every file in the directory, but only .jpg files are deleted, oldest
        // first. Example: with the default 128 MiB limit and 130 MiB present, photos go until the
        // sum is at most 128 MiB.
        var total = files.sumOf { it.length() }
        for (file in files.filter { it.extension == "jpg" }.sortedBy { it.lastModified() }) {
            if (total <= diskLimit) break
            val size = file.length()
            if (file.delete()) { total -= size; forget(file.nameWithoutExtension) }
        }
    }

    // Writes a fetched photo only while its account, its source and its access are all current.
    @Synchronized
    fun storeIfCurrent(
        scope: String,
        key: MemoPhotoKey,
        bytes: ByteArray,
        expected: Long,
        sourceEpoch: Long,
        hash: String,
        access: MemoPhotoAccess,
    ): Boolean {
        if (scope != activeScope || expected != generation ||
            sourceEpoch != (sourceVersions[hash] ?: 0L) || !access.grants(hash)
        ) return false
        write(scope, key, bytes, expected, sourceEpoch)
        return true
    }

    // Drops every cached file and entry derived from the hash (the original and
    // its variants) and advances the hash's source epoch.
    @Synchronized
    fun remove(scope: String, hash: String) {
        require(hash.matches(Regex("[a-f0-9]{64}")))
        epoch(scope) // live scope only
        // Advancing the version makes any stage or write that captured the earlier sourceEpoch
        // fail with an access error.
        sourceVersions[hash] = (sourceVersions[hash] ?: 0L) + 1
        // Matches the original file and every variant file, which is named
        // hash.variant.contentHash.jpg.
        root.resolve(scope).listFiles()
            ?.filter { it.name == "$hash.jpg" || it.name.startsWith("$hash.") }
            ?.forEach { it.delete() }
        (memory.keys + verified.keys + staged)
            .filter { it == hash || it.startsWith("$hash.") }
            .toSet()
            .forEach(::forget)
    }

    private fun forget(hash: String) {
        verified -= hash
        staged -= hash
        memory.remove(hash)?.let { memoryBytes -= it.size }
    }

    private fun remember(hash: String, bytes: ByteArray) {
        memory.remove(hash)?.let { memoryBytes -= it.size }
        // An entry larger than the whole budget is not kept in memory, and any earlier copy has
        // already been removed above.
        if (bytes.size > memoryLimit) return
        memory[hash] = bytes
        memoryBytes += bytes.size
        while (memoryBytes > memoryLimit) {
            // In access order the first entry is the least recently used; unstaging it as well
            // means read no longer serves it from memory.
            val eldest = memory.entries.iterator().next()
            memoryBytes -= eldest.value.size
            staged -= eldest.key
            memory.remove(eldest.key)
        }
    }
}
