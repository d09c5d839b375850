/*
 * Sends the held proof, a new password and its confirmation to the auth/password/set endpoint
 * through submit, passing along all the shared auth form state and callbacks that submit takes.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Precondition: proof must be non-null. checkNotNull throws IllegalStateException while the body
 * is being built, so no request is made when it is null.
 */
internal suspend fun setPassword(
    proof: MutableState<String?>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    json: Json,
    request: suspend (String, JsonObject) -> JsonObject,
    onSession: (MemoSession, Boolean) -> Unit,
    statusMessage: PhoneNoticeState,
    onUpdated: (String) -> Unit,
    code: MutableState<String>,
    registeredEmailConflict: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    currentEmailProof: MutableState<String?>,
    screen: MutableState<AuthScreen>,
    challenge: MutableState<String?>,
    email: MutableState<String>,
    retryAt: MutableLongState,
    purpose: MutableState<AuthPurpose>,
) {
    // The body is built from the current values of proof, password and confirmation at the moment
    // of the call. Both password fields are sent as typed, and this function does not compare
    // them.
    submit(
        json,
        request,
        onSession,
        statusMessage,
        onUpdated,
        code,
        password,
        confirmation,
        registeredEmailConflict,
        errorMessage,
        proof,
        currentEmailProof,
        screen,
        challenge,
        email,
        retryAt,
        purpose,
        endpoint = "auth/password/set",
        body = memoObject(
            "proof" to checkNotNull(proof.value),
            "password" to password.value,
            "confirmPassword" to confirmation.value,
        ),
    )
}
