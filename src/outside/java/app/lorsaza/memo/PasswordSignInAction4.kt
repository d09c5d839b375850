/*
 * Wraps a call to showPasswordSignIn in a zero-argument function object, so it can be passed
 * anywhere a () -> Unit callback is expected. The twelve values captured at construction are
 * forwarded unchanged on every invocation.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private class PasswordSignInAction4(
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
     * The state holders themselves are passed, not their current values, so showPasswordSignIn
     * reads and writes whatever they hold at call time.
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
