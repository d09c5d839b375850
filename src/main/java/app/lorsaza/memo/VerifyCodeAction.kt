/*
 * Verifies an entered code against a pending challenge, then routes the server's answer. The
 * challenge id and code go to the verify endpoint, and the decoded result either goes to advance
 * or, for an email change, triggers a second request through submit with the proof it returned.
 * Both branches receive the same shared state holders.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal class VerifyCodeAction(
    private val json: Json,
    private val request: suspend (String, JsonObject) -> JsonObject,
    private val challenge: MutableState<String?>,
    private val code: MutableState<String>,
    private val onSession: (MemoSession, Boolean) -> Unit,
    private val statusMessage: PhoneNoticeState,
    private val onUpdated: (String) -> Unit,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val registeredEmailConflict: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val proof: MutableState<String?>,
    private val currentEmailProof: MutableState<String?>,
    private val screen: MutableState<AuthScreen>,
    private val email: MutableState<String>,
    private val retryAt: MutableLongState,
    private val purpose: MutableState<AuthPurpose>,
) {
    suspend operator fun invoke() {
        // Decoding into MemoCommercialResult throws if the response does not match its shape.
        // Failures from request also reach the caller, because nothing here catches them.
        val result = json.decodeFromJsonElement(MemoCommercialResult.serializer(), request("auth/challenges/verify", memoObject("challengeId" to checkNotNull(challenge.value), "code" to code.value)))
        // Any next step other than "commit_email" goes to advance together with the whole result.
        if (result.next != "commit_email") {
            advance(onSession, statusMessage, onUpdated, code, password, confirmation, registeredEmailConflict, errorMessage, proof, currentEmailProof, screen, challenge, email, retryAt, purpose, result)
        } else {
            // An email change is committed with the proof returned by the verification.
            submit(json, request, onSession, statusMessage, onUpdated, code, password, confirmation, registeredEmailConflict, errorMessage, proof, currentEmailProof, screen, challenge, email, retryAt, purpose, "auth/email/change", memoObject("proof" to checkNotNull(result.proof)))
        }
    }
}
