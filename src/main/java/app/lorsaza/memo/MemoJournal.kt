/*
 * Stores string-or-null values under logical names as encrypted record files, with an in-memory
 * cache in front. A read checks the cache, then the hashed record file, and falls back to the
 * legacy lookup only when no record file exists. A write encrypts a presence-tagged payload into a
 * synced temporary file, verifies it, renames it over the record and reads it back. retire()
 * permanently disables an instance, and the top-level helpers order credential persistence and
 * registry resets.
 */
package app.lorsaza.memo

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Encrypted journal of logical Memo persistence cells, one record file per cell. */
class MemoJournal(
    private val root: File,
    private val cipher: MemoJournalCipher,
    private val legacy: (String) -> String?,
    private val syncDirectory: (File) -> Unit = { },
    private val writeSynced: (File, ByteArray) -> Unit = { file, record ->
        FileOutputStream(file).use { output ->
            output.write(record)
            output.flush()
            output.fd.sync()
        }
    },
    private val replace: (File, File) -> Boolean = { source, target -> source.renameTo(target) },
) {
    // Once retire() sets this, nothing clears it, so get returns null and set throws for the rest
    // of the instance's life.
    private var retired = false
    // Caches null results too, so a missing or unreadable record is not read again until set or
    // retire changes the entry.
    private val cache = linkedMapOf<String, String?>()
    /** Upper bound on the size of an encrypted record file. */
    private val maximumRecordBytes = 2L * 1024L * 1024L

    /** Invalidates any caller that retained a journal after account reset. */
    @Synchronized fun retire() {
        retired = true
        cache.clear()
    }

    /** Returns the physical record file (a SHA-256 hex name) for a logical persistence cell. */
    internal fun file(name: String): File {
        // Each digest byte becomes two lowercase hex digits, so every name maps to a fixed
        // 64-character file name.
        val digest = MessageDigest.getInstance("SHA-256").digest(name.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(root, "$digest.record")
    }

    /** Serializes a presence-preserving plaintext payload for the AEAD cipher. */
    private fun plaintext(value: String?): ByteArray = if (value == null) byteArrayOf(0) else byteArrayOf(1) + value.toByteArray()

    /** Decrypts an encrypted record into its presence-preserving plaintext payload. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    private fun decode(name: String, bytes: ByteArray): String? {
        val decrypted = cipher.decrypt(name, bytes)
        // Accepts exactly [0] for null, or a leading 1 followed by text, so "ab" is [1,'a','b']
        // and "" is [1]. Any other payload fails require, which get turns into null and set turns
        // into an IOException.
        require(decrypted.isNotEmpty() && (decrypted[0].toInt() == 0 && decrypted.size == 1 || decrypted[0].toInt() == 1))
        return if (decrypted[0].toInt() == 0) null else String(decrypted.copyOfRange(1, decrypted.size))
    }

    /** Reads a cell from the authenticated records or falls back to the legacy store. */
    @Synchronized
    fun get(name: String): String? {
        if (retired) return null
        if (cache.containsKey(name)) return cache[name]
        val record = file(name)
        val value = if (record.exists()) {
            runCatching {
                require(record.isFile)
                val length = record.length()
                // Files outside 33 to 2,097,152 bytes are rejected before their bytes are read.
                require(33L <= length && length <= maximumRecordBytes)
                decode(name, record.readBytes())
            }.getOrElse { null }
        } else {
            // Legacy values are cached but never written into a record here.
            legacy(name)
        }
        cache[name] = value
        return value
    }

    /** Commits a cell, including null, through an encrypted atomic replacement. */
    @Synchronized
    fun set(name: String, value: String?) {
        if (retired) throw IOException("Memo installation was reset")
        val record = file(name)
        var temporary: File? = null
        var committed = false
        try {
            if (!root.isDirectory && !root.mkdirs()) throw IOException("Cannot create Memo journal")
            temporary = File.createTempFile("${record.name}.", ".pending", root)
            val envelope = plaintext(value)
            // The plaintext cap is 2,097,152 - 32 = 2,097,120 bytes, so a non-null value may
            // encode to at most 2,097,119 bytes after its presence byte.
            require(envelope.size <= maximumRecordBytes - 32) { "Memo journal record is too large" }
            val encrypted = cipher.encrypt(name, envelope)
            writeSynced(temporary, encrypted)
            // Checking the temporary file before the rename keeps a bad write from replacing the
            // existing record.
            if (decode(name, temporary.readBytes()) != value) throw IOException("Memo journal verification failed")
            if (!replace(temporary, record)) throw IOException("Cannot commit Memo journal")
            committed = true
            syncDirectory(root)
            // This runs after the rename, so a failure here means the new record may already be on
            // disk.
            if (decode(name, record.readBytes()) != value) {
                throw IOException("Memo journal read-back failed")
            }
            cache[name] = value
        } catch (error: Exception) {
            // A failed clear is still treated as cleared; a committed but unverified write is re-read from disk.
            if (value == null) cache[name] = null else if (committed) cache.remove(name)
            throw IOException("Cannot persist Memo credentials", error)
        } finally {
            // After a successful rename this path no longer exists, so only leftovers from failed
            // attempts are removed.
            temporary?.delete()
        }
    }
}

/** Persists before applying, except when clearing, where the state is applied first and persisted even if applying fails. */
internal fun memoUpdateCredentialState(clearing: Boolean, persist: () -> Unit, apply: () -> Unit) {
    if (clearing) {
        try {
            // If apply throws, persist still runs, and an exception from persist replaces apply's.
            apply()
        } finally {
            persist()
        }
    } else {
        // If persist throws, apply never runs, so memory never gets ahead of what is stored.
        persist()
        apply()
    }
}

/**
 * Every journal cache is revoked before the persisted scope is erased, and a
 * failed erase still empties the registry.
 */
internal fun memoResetJournalRegistry(journals: MutableMap<String, MemoJournal>, erase: () -> Boolean): Boolean = synchronized(journals) {
    // Retiring first stops any journal still held elsewhere from serving cached values once the
    // files are erased.
    journals.values.forEach { it.retire() }
    try {
        erase()
    } finally {
        // The erase result is returned, and if erase throws, its exception propagates after the
        // registry is emptied.
        journals.clear()
    }
}
