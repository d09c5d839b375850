/*
 * Encrypts journal entries with AES-GCM. Each record is a 4-byte header, then a 12-byte IV, then
 * ciphertext ending in a 128-bit tag. The header plus the entry name form the AAD, so a record
 * decrypts only under the name it was written with.
 */
package app.lorsaza.memo

import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Framed AES-GCM with fresh nonces; ciphertexts are bound to their entry names via AAD. */
class MemoAesJournalCipher(private val key: () -> SecretKey) : MemoJournalCipher {
    private val magic = byteArrayOf(0x53, 0x4D, 0x4A, 1)

    private fun aad(name: String) = magic + name.toByteArray(Charsets.UTF_8)

    override fun encrypt(name: String, plaintext: ByteArray): ByteArray {
        // A fresh Cipher is initialised without an IV, so the provider generates a new nonce for
        // each record.
        val encrypt = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(javax.crypto.Cipher.ENCRYPT_MODE, key())
            updateAAD(aad(name))
        }
        check(encrypt.iv.size == 12)
        return magic + encrypt.iv + encrypt.doFinal(plaintext)
    }

    override fun decrypt(name: String, record: ByteArray): ByteArray {
        require(record.size >= 16 + 16 && record.copyOfRange(0, magic.size).contentEquals(magic))
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        // The IV starts right after the header, at bytes 4 through 15.
        val iv = record.copyOfRange(magic.size, magic.size + 12)
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad(name))
        return cipher.doFinal(record.copyOfRange(magic.size + 12, record.size))
    }
}
