/*
 * Sends the held proof with a display name to the auth/profile/complete endpoint through submit.
 * It shares the password step's argument list but also passes requestEmailCode = true.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Two preconditions throw IllegalStateException before any request is made. proof must be
 * non-null, and memoDisplayName must return a non-null value for the entered name.
 */
internal suspend fun completeProfile(
    proof: MutableState<String?>,
    name: MutableState<String>,
    json: Json,
    request: suspend (String, JsonObject) -> JsonObject,
    onSession: (MemoSession, Boolean) -> Unit,
    statusMessage: PhoneNoticeState,
    onUpdated: (String) -> Unit,
    code: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    registeredEmailConflict: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    currentEmailProof: MutableState<String?>,
    screen: MutableState<AuthScreen>,
    challenge: MutableState<String?>,
    email: MutableState<String>,
    retryAt: MutableLongState,
    purpose: MutableState<AuthPurpose>,
) {
    // The name goes through memoDisplayName before it is sent. Whatever that returns becomes
    // displayName, and a null result stops the call inside checkNotNull.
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
        endpoint = "auth/profile/complete",
        body = memoObject(
            "proof" to checkNotNull(proof.value),
            "displayName" to checkNotNull(memoDisplayName(name.value)),
        ),
        requestEmailCode = true,
    )
}
