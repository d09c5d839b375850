/*
 * Starts an authentication flow by calling begin with the shared email, challenge, retry and form
 * state. Because invoke suspends, it has to run inside a coroutine.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal class ResendCodeAction(
    private val purpose: MutableState<AuthPurpose>,
    private val json: Json,
    private val request: suspend (String, JsonObject) -> JsonObject,
    private val email: MutableState<String>,
    private val currentEmailProof: MutableState<String?>,
    private val challenge: MutableState<String?>,
    private val retryAt: MutableLongState,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val registeredEmailConflict: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val screen: MutableState<AuthScreen>,
) {
    suspend operator fun invoke() {
        // purpose is passed both as its state holder and as the value it holds right now. That
        // value is read when the action runs, not when the object is built.
        begin(json, request, email, currentEmailProof, purpose, challenge, retryAt, code, password, confirmation, registeredEmailConflict, errorMessage, screen, purpose.value)
    }
}
