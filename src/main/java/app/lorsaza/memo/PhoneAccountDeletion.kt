/*
 * The account deletion's steps around PhoneAccountDeletionContent: each step runs with the busy
 * flag (a spent proof starts over from a new code), the deletion code is sent to the account's
 * address, and cancelling drops the pending code. The receipt the server gives is kept in the vault
 * with the phone's install record, and withdrawal revisions are kept in preferences.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jallador.core.ApiException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.encodeToString

internal fun withPhoneDeletionBusy(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    code: MutableState<String>,
    proof: MutableState<String?>,
    challenge: MutableState<PhoneDeletionChallenge?>,
    expiresAt: MutableState<String?>,
    block: suspend () -> Unit,
) {
    busy.value = true
    error.value = null
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A spent or expired proof can't be used again: the deletion starts over from a new code.
            if ((e as? ApiException)?.code == "invalid_proof") {
                proof.value = null; expiresAt.value = null; challenge.value = null; code.value = ""
            }
            error.value = (e as? ApiException)?.message ?: tr("Cannot connect to Lorsaza Memo.", "无法连接 Lorsaza Memo。")
        } finally {
            busy.value = false
        }
    }
}

/** Sends a deletion code to the signed-in account's address. */
internal fun sendPhoneDeletionCode(
    json: Json,
    request: suspend (String, JsonObject) -> JsonObject,
    challenge: MutableState<PhoneDeletionChallenge?>,
    code: MutableState<String>,
    retryAt: MutableLongState,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    proof: MutableState<String?>,
    expiresAt: MutableState<String?>,
) = withPhoneDeletionBusy(scope, busy, error, code, proof, challenge, expiresAt) {
    val sent = json.decodeFromJsonElement(
        PhoneDeletionChallenge.serializer(),
        request("auth/challenges", memoObject("purpose" to "account_deletion")),
    )
    challenge.value = sent
    code.value = ""
    proof.value = null
    expiresAt.value = null
    retryAt.longValue = System.currentTimeMillis() + sent.retryAfter * 1_000
}

/** Closes the deletion; a code still pending is cancelled on the server. */
internal fun phoneAccountDeletionCancel(
    close: () -> Unit,
    challenge: MutableState<PhoneDeletionChallenge?>,
    busy: MutableState<Boolean>,
    proof: MutableState<String?>,
    request: suspend (String, JsonObject) -> JsonObject,
    scope: CoroutineScope,
    error: MutableState<String?>,
    code: MutableState<String>,
    expiresAt: MutableState<String?>,
) {
    val pending = challenge.value
    challenge.value = null; proof.value = null; code.value = ""; expiresAt.value = null; error.value = null
    close()
    if (pending != null) scope.launch { runCatching { request("auth/challenges/cancel", memoObject("challengeId" to pending.challengeId)) } }
}

/** Keeps the receipt (with the install it was asked from) in the vault; it replaces the older notice. */
internal fun persistDeletionReceipt(
    client: MemoClient,
    deletionReceiptKey: String,
    prefs: SharedPreferences,
    deletionReceipt: MutableState<PhoneStoredDeletionReceipt?>,
    legacyDeletionNotice: MutableState<String?>,
    remoteReceipt: PhoneDeletionReceipt,
    install: JsonObject?,
) {
    val stored = PhoneStoredDeletionReceipt(remoteReceipt, install)
    client.vault.set(deletionReceiptKey, client.json.encodeToString(PhoneStoredDeletionReceipt.serializer(), stored))
    deletionReceipt.value = stored
    legacyDeletionNotice.value = null
    prefs.edit().remove("memo_deletion_receipt_notice").apply()
}

/** The phone's install record (memo_phone_install in the vault), made on first use. */
internal fun commercialInstall(client: MemoClient, prefs: SharedPreferences): JsonObject {
    client.vault.get("memo_phone_install")?.let { return client.json.parseToJsonElement(it).jsonObject }
    val install = memoObject("id" to UUID.randomUUID().toString())
    client.vault.set("memo_phone_install", install.toString())
    return install
}

internal fun keepWithdrawalRevisions(
    withdrawalKey: String,
    withdrawalRevisions: MutableState<Map<String, Int>>,
    prefs: SharedPreferences,
    client: MemoClient,
    revisions: Map<String, Int>,
) {
    withdrawalRevisions.value = revisions
    prefs.edit().putString(withdrawalKey, client.json.encodeToString(revisions)).apply()
}
