/*
 * Renders the single action button for deleting the phone-only account, choosing among three
 * stages: send a code, verify a six-digit code, then confirm the deletion. All progress lives in
 * the MutableState holders passed in, so the verify stage writes proof, expiry and a request id
 * that the confirm stage later reads. Each action runs through withPhoneDeletionBusy with the same
 * state, and a valid receipt goes to the accepted callback.
 */
package app.lorsaza.memo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jallador.core.ApiException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// Action button for the current step of the deletion: confirm, verify the code, or send a code.
internal class PhoneAccountDeletionContent(
    private val verified: Boolean,
    private val scope: CoroutineScope,
    private val json: Json,
    private val request: suspend (String, JsonObject) -> JsonObject,
    private val accepted: suspend (PhoneDeletionReceipt) -> Unit,
    private val expiresAt: MutableState<String?>,
    private val proof: MutableState<String?>,
    private val requestId: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val code: MutableState<String>,
    private val challenge: MutableState<PhoneDeletionChallenge?>,
    private val retryAt: MutableLongState,
) {
    /**
     * The verified flag is checked first, so it wins even while a challenge is still set.
     */
    @Composable
    operator fun invoke() = if (verified) {
        PhoneDangerButton(
            { withPhoneDeletionBusy(scope, busy, error, code, proof, challenge, expiresAt) {
                // A missing or unreadable expiry is not treated as expired.
                val expiry = expiresAt.value?.runCatching(Instant::parse)?.getOrNull()
                // isAfter is strict, so an expiry equal to the current instant already counts as
                // expired.
                if (expiry != null && !expiry.isAfter(Instant.now())) {
                    throw ApiException("invalid_proof", tr("This verification expired. Start again.", "验证已过期，请重新开始。"), 400)
                }
                // checkNotNull throws when no proof was stored, so this request is never sent
                // without one.
                val deleted = request("account/deletion", memoObject(
                    "proof" to checkNotNull(proof.value),
                    "requestId" to requestId.value,
                ))
                val receipt = json.decodeFromJsonElement(PhoneDeletionReceipt.serializer(), deleted)
                // The receipt must echo the same requestId and report complete or pending, or
                // check throws before accepted runs.
                check(receipt.requestId == requestId.value && receipt.status in listOf("complete", "pending"))
                accepted(receipt)
            } },
            !busy.value,
        ) { Text(tr("Delete this phone only", "仅删除本机账户")) }
    } else if (challenge.value != null) {
        // Enabled only while idle and when the entered code has exactly six characters.
        TextButton(
            { withPhoneDeletionBusy(scope, busy, error, code, proof, challenge, expiresAt) {
                val current = checkNotNull(challenge.value)
                val verification = request("auth/challenges/verify", memoObject(
                    "challengeId" to current.challengeId,
                    "code" to code.value,
                ))
                val result = json.decodeFromJsonElement(MemoCommercialResult.serializer(), verification)
                // Any next step other than confirm_deletion fails here, and nothing is stored.
                check(result.next == "confirm_deletion")
                proof.value = checkNotNull(result.proof)
                expiresAt.value = result.expiresAt
                // A new id is made on each successful verification, sent with the deletion and
                // matched against the receipt.
                requestId.value = UUID.randomUUID().toString()
                code.value = ""
            } },
            enabled = !busy.value && code.value.length == 6,
        ) { Text(tr("Verify deletion", "验证删除")) }
    } else {
        // Sending also takes retryAt, which holds a retry time for resending.
        TextButton({
            sendPhoneDeletionCode(json, request, challenge, code, retryAt, scope, busy, error, proof, expiresAt) },
            enabled = !busy.value,
        ) { Text(tr("Send deletion code", "发送删除验证码")) }
    }
}
