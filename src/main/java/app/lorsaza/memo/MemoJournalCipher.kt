/*
 * Defines the per-cell encryption contract that MemoJournal uses, where each record is tied to its
 * logical name.
 */
package app.lorsaza.memo

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Authenticated cipher for one logical Memo persistence cell. */
interface MemoJournalCipher {
    /** Encrypts [plaintext], binding the result to [name]. */
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * MemoJournal keeps plaintext 32 bytes under its 2 MiB record cap before calling this.
     */
    fun encrypt(name: String, plaintext: ByteArray): ByteArray

    /** Authenticates and decrypts a record previously returned by [encrypt]. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * MemoJournal.get treats any exception from this as an unreadable record and caches null.
     */
    fun decrypt(name: String, record: ByteArray): ByteArray
}
