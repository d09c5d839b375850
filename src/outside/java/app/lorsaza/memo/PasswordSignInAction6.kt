/*
 * Packages a showPasswordSignIn call as a () -> Unit object, so the same call can be handed to a
 * caller that only knows how to run a no-argument callback. Each invocation reuses the captured
 * constructor values.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private class PasswordSignInAction6(
    private val publicOptions: MemoPublicAuthOptions,
    private val statusMessage: PhoneNoticeState,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val registeredEmailConflict: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val proof: MutableState<String>,
    private val challenge: MutableState<String>,
    private val retryAt: MutableLongState,
    private val purpose: MutableState<AuthPurpose>,
    private val screen: MutableState<AuthScreen>,
) : () -> Unit {
    /**
     * Passing MutableState holders rather than their contents lets the callee see later edits and
     * update the shared form state.
     */
    override fun invoke() = showPasswordSignIn(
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
        screen,
    )
}
