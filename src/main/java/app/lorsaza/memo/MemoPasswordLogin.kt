/*
 * Runs an email and password sign-in as a suspendable callback, so it must be called from a
 * coroutine. Each call builds a request body from the current email and password fields. It then
 * hands that body to submit, along with the path auth/password/login, every auth state holder and
 * the session and update callbacks.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal class MemoPasswordLogin(
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val json: Json,
    private val request: suspend (String, JsonObject) -> JsonObject,
    private val onSession: (MemoSession, Boolean) -> Unit,
    private val statusMessage: PhoneNoticeState,
    private val onUpdated: (String) -> Unit,
    private val code: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val registeredEmailConflict: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val proof: MutableState<String?>,
    private val currentEmailProof: MutableState<String?>,
    private val screen: MutableState<AuthScreen>,
    private val challenge: MutableState<String?>,
    private val retryAt: MutableLongState,
    private val purpose: MutableState<AuthPurpose>
) : suspend () -> Unit {
    override suspend fun invoke() = submit(
        json = json,
        request = request,
        onSession = onSession,
        statusMessage = statusMessage,
        onUpdated = onUpdated,
        code = code,
        password = password,
        confirmation = confirmation,
        registeredEmailConflict = registeredEmailConflict,
        errorMessage = errorMessage,
        proof = proof,
        currentEmailProof = currentEmailProof,
        screen = screen,
        challenge = challenge,
        email = email,
        retryAt = retryAt,
        purpose = purpose,
        endpoint = "auth/password/login",
        body = memoObject(
            "email" to email.value.trim(),
            "password" to password.value
        )
    )
}
