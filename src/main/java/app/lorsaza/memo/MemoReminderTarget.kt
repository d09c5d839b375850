/*
 * Reminder target; each instance gets a fresh random eventId by default.
 */
package app.lorsaza.memo

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class MemoReminderTarget(val noteId: String, val scope: String, val eventId: String = UUID.randomUUID().toString())

/*
 * Builds and checks the Intent that a reminder notification uses to open a memo in MainActivity.
 * memoReminderTargetIntent derives the account scope from the stored session and install id, gets
 * or creates an HMAC key in MemoVault, and puts note id, scope, event id and an HMAC-SHA256 proof
 * in extras, with the same values in the data Uri. memoReminderTargetFromIntent reverses this: it
 * derives the current scope again, reads the key without creating one, checks each extra's format
 * and the proof, and then requires the data Uri to match. Both paths return null on any failure.
 */

private const val reminderNoteExtra = "memo_reminder_note_id"
private const val reminderEventExtra = "memo_reminder_event_id"
private const val reminderScopeExtra = "memo_reminder_scope"
private const val reminderProofExtra = "memo_reminder_proof"
private const val reminderProofKey = "memo_reminder_target_key_v1"

private val reminderUuid = Regex("""[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}""")
private val reminderHex = Regex("""[0-9a-f]{64}""")
private val reminderJson = Json { ignoreUnknownKeys = true }

/**
 * Each byte is masked to 0..255 and padded, so -1 becomes "ff" and 10 becomes "0a"; the output is
 * lowercase, which is what reminderHex expects.
 */
private fun ByteArray.toHex(): String = joinToString("") { byte ->
    (byte.toInt() and 0xff).toString(16).padStart(2, '0')
}

/**
 * Null or blank input gives null; otherwise the result is always 64 lowercase hex chars, so it
 * passes reminderHex.
 */
internal fun memoReminderScope(accountBinding: String?): String? {
    accountBinding?.takeIf(String::isNotBlank)?.let {
        return MessageDigest.getInstance("SHA-256")
            .digest(it.encodeToByteArray())
            .toHex()
    }
    return null
}

/**
 * keyHex must be 64 hex chars (32 bytes) or require throws. The message joins scope, noteId and
 * eventId with newlines in that order, so changing the order or separator invalidates every proof
 * already issued.
 */
internal fun memoReminderTargetProof(target: MemoReminderTarget, keyHex: String): String {
    require(reminderHex.matches(keyHex))
    val keyBytes = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
    val message = "${target.scope}\n${target.noteId}\n${target.eventId}".encodeToByteArray()
    return mac.doFinal(message).toHex()
}

internal fun memoReminderVerifiedTarget(
    noteId: String?,
    scope: String?,
    eventId: String?,
    proof: String?,
    currentScope: String?,
    keyHex: String?,
): MemoReminderTarget? {
    // Every input's format is checked before any crypto, so a malformed extra returns null and
    // never reaches the require in memoReminderTargetProof.
    if (noteId == null || !reminderUuid.matches(noteId)) return null
    if (scope == null || !reminderHex.matches(scope)) return null
    if (eventId == null || !reminderUuid.matches(eventId)) return null
    if (proof == null || !reminderHex.matches(proof)) return null
    // A proof made under another account or install is rejected here even if its HMAC would
    // verify.
    if (currentScope == null || scope != currentScope) return null
    if (keyHex == null || !reminderHex.matches(keyHex)) return null

    val target = MemoReminderTarget(noteId, scope, eventId)
    val expected = memoReminderTargetProof(target, keyHex).encodeToByteArray()
    // isEqual compares the two hex strings byte for byte, and its time does not depend on where
    // they first differ.
    return target.takeIf { MessageDigest.isEqual(expected, proof.encodeToByteArray()) }
}

/**
 * Returns a scope only when the session decodes, the install id resolves, and the hash equals
 * account_scope_hash in memo_reminder_jobs. Decode errors throw, and callers catch them with
 * runCatching.
 */
private fun boundReminderScope(context: Context, vault: MemoVault): String? {
    val session = vault.get("memo_session")
        ?.let { reminderJson.decodeFromString(MemoSession.serializer(), it) }
        ?: return null
    val accountHash = memoReminderScope(memoReminderAccountBinding(context, vault, session) ?: return null) ?: return null
    return accountHash.takeIf {
        context.getSharedPreferences("memo_reminder_jobs", Context.MODE_PRIVATE)
            .getString("account_scope_hash", null) == it
    }
}

/** The account and install that reminders are bound to (MemoReminders.bind hashes it to the scope). */
internal fun memoReminderAccountBinding(context: Context, vault: MemoVault, session: MemoSession): String? {
    val installScope = context.getSharedPreferences("memo_phone", Context.MODE_PRIVATE)
        .getString("phone_install_scope", null)
    // The "room" install scope needs the id from the vault's JSON; any other value uses the fixed
    // "legacy".
    val installId = if (installScope == "room") {
        vault.get("memo_phone_install")?.let {
            reminderJson.parseToJsonElement(it).jsonObject["id"]?.jsonPrimitive?.content
        } ?: return null
    } else {
        "legacy"
    }
    return "${"https://www.notes-host.example".trimEnd('/')}/${session.user.id}/$installId"
}

private fun reminderKey(vault: MemoVault, create: Boolean): String? {
    // A stored key is reused only if it is 64 lowercase hex chars.
    vault.get(reminderProofKey)?.takeIf(reminderHex::matches)?.let { return it }
    if (!create) return null

    val key = ByteArray(32).also(SecureRandom()::nextBytes).toHex()
    vault.set(reminderProofKey, key)
    // Reading the key back gives null if the vault did not keep it, so no intent is signed with a
    // key that verification could not find.
    return key.takeIf { vault.get(reminderProofKey) == it }
}

/**
 * FromIntent rebuilds this Uri and compares it with intent.data, so the data and the extras must
 * agree.
 */
private fun reminderUri(target: MemoReminderTarget): Uri =
    Uri.Builder()
        .scheme("lorsaza-memo")
        .authority("notification")
        .appendPath(target.scope)
        .appendPath(target.noteId)
        .appendPath(target.eventId)
        .build()

internal fun memoReminderTargetIntent(context: Context, noteId: String): Intent? {
    if (!reminderUuid.matches(noteId)) return null
    return runCatching {
        val vault = MemoVault(context.applicationContext)
        val scope = boundReminderScope(context, vault) ?: return null
        val key = reminderKey(vault, create = true) ?: return null
        val target = MemoReminderTarget(noteId, scope)
        Intent(context, MainActivity::class.java)
            .setAction("${context.packageName}.OPEN_MEMO_REMINDER")
            .setData(reminderUri(target))
            .addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            .putExtra(reminderNoteExtra, noteId)
            .putExtra(reminderScopeExtra, scope)
            .putExtra(reminderEventExtra, target.eventId)
            .putExtra(reminderProofExtra, memoReminderTargetProof(target, key))
    }.getOrNull()
}

internal fun memoReminderTargetFromIntent(
    context: Context,
    intent: Intent,
): MemoReminderTarget? {
    if (intent.action != "${context.packageName}.OPEN_MEMO_REMINDER") return null
    return runCatching {
        val vault = MemoVault(context.applicationContext)
        val currentScope = boundReminderScope(context, vault) ?: return null
        val target = memoReminderVerifiedTarget(
            noteId = intent.getStringExtra(reminderNoteExtra),
            scope = intent.getStringExtra(reminderScopeExtra),
            eventId = intent.getStringExtra(reminderEventExtra),
            proof = intent.getStringExtra(reminderProofExtra),
            currentScope = currentScope,
            keyHex = reminderKey(vault, create = false),
        ) ?: return null
        target.takeIf { intent.data == reminderUri(target) }
    }.getOrNull()
}
