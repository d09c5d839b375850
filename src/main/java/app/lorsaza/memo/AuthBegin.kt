/*
 * Starts an authentication step for a chosen purpose by handing the full shared auth form state to
 * begin, so callers supply only the purpose plus the state holders.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal suspend fun authBegin(
    nextPurpose: AuthPurpose,
    json: Json,
    request: suspend (String, JsonObject) -> JsonObject,
    email: MutableState<String>,
    currentEmailProof: MutableState<String?>,
    purpose: MutableState<AuthPurpose>,
    challenge: MutableState<String?>,
    retryAt: MutableLongState,
    code: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    registeredEmailConflict: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    screen: MutableState<AuthScreen>,
) {
    // nextPurpose is passed last, after screen, not first as in this function's own parameters;
    // begin takes its arguments by position, so any change to either order must be matched in the
    // other.
    begin(
        json,
        request,
        email,
        currentEmailProof,
        purpose,
        challenge,
        retryAt,
        code,
        password,
        confirmation,
        registeredEmailConflict,
        errorMessage,
        screen,
        nextPurpose,
    )
}
