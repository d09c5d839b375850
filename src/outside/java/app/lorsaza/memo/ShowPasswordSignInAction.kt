/*
 * Builds a no-argument () -> Unit action that calls showPasswordSignIn with the public auth
 * options, notice state and auth form state captured when the action is created.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Calling this function runs nothing; only invoking the returned lambda calls showPasswordSignIn.
 * The lambda holds the state holders themselves, so it sees values written to them after it was
 * created.
 */
private fun showPasswordSignInAction(
    publicOptions: MemoPublicAuthOptions?,
    statusMessage: PhoneNoticeState,
    code: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    registeredEmailConflict: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    proof: MutableState<String?>,
    challenge: MutableState<EmailCodeChallenge?>,
    retryAt: MutableLongState,
    purpose: MutableState<AuthPurpose>,
    screen: MutableState<AuthScreen>,
): () -> Unit = {
    showPasswordSignIn(
        publicOptions,
        statusMessage,
        code,
        password,
        confirmation,
        registeredEmailConflict,
        errorMessage,
        proof,
        challenge,
        retryAt,
        purpose,
        screen
    )
}
