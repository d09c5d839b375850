/*
 * Hands out a keyed string store backed by one MemoJournal per file path, kept in a companion map
 * so every MemoVault in the process shares it, whatever Context built it. The journal file lives
 * in the no-backup directory. It encrypts through an Android Keystore AES-GCM key, reads through
 * Vault's get as legacy, and fsyncs its directory. get and set only forward to that shared
 * journal. resetInstallation passes the same map and an erase callback to
 * memoResetJournalRegistry.
 */
package app.lorsaza.memo

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.Os
import android.system.OsConstants
import com.jallador.core.Vault
import java.io.File
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class MemoVault(context: Context) {
    // One journal per file path, shared by every instance in the process.
    private val journal = synchronized(journals) {
        val applicationContext = context.applicationContext
        val directory = applicationContext.noBackupFilesDir
        val file = File(directory, "memo_checked_vault_v1")
        // getOrPut runs its builder only when the path is absent, so the Vault, the Keystore load
        // and the journal are each made once per path while the lock is held.
        journals.getOrPut(file.absolutePath) {
            val fallback = Vault(applicationContext)
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            MemoJournal(
                root = file,
                cipher = MemoAesJournalCipher {
                    // The lookup runs each time the cipher invokes this lambda; a missing alias,
                    // or an entry that is not a SecretKey, leads to generating a new key under the
                    // same alias.
                    keyStore.getKey("lorsaza.memo.checked.credentials.v1", null) as? SecretKey ?: run {
                        val generator = KeyGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_AES,
                            "AndroidKeyStore",
                        )
                        generator.init(
                            KeyGenParameterSpec.Builder(
                                "lorsaza.memo.checked.credentials.v1",
                                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                            )
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setRandomizedEncryptionRequired(true)
                                .build(),
                        )
                        generator.generateKey()
                    }
                },
                legacy = fallback::get,
                syncDirectory = { root ->
                    // Flush the directory itself to disk.
                    val descriptor = Os.open(root.absolutePath, OsConstants.O_RDONLY, 0)
                    try {
                        Os.fsync(descriptor)
                    } finally {
                        // The finally block closes the descriptor even when fsync throws.
                        Os.close(descriptor)
                    }
                },
            )
        }
    }

    fun get(name: String): String? = journal.get(name)

    fun set(name: String, value: String?) = journal.set(name, value)

    companion object {
        private val journals = mutableMapOf<String, MemoJournal>()

        internal fun resetInstallation(erase: () -> Boolean): Boolean =
            memoResetJournalRegistry(journals, erase)
    }
}
