/*
 * Holds the auth form state and, when invoked, passes it to showPasswordSignIn. This lets the
 * switch to password sign-in be supplied as an ordinary () -> Unit callback.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class MemoShowPasswordSignIn(
    private val publicOptions: MemoPublicAuthOptions?,
    private val statusMessage: PhoneNoticeState,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val registeredEmailConflict: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val proof: MutableState<String?>,
    private val challenge: MutableState<String?>,
    private val retryAt: MutableLongState,
    private val purpose: MutableState<AuthPurpose>,
    private val screen: MutableState<AuthScreen>
) : () -> Unit {
    /**
     * Reordering the constructor is harmless, but this call is positional. Swapping same-typed
     * states such as code and password here would compile and silently mix them up.
     */
    override fun invoke() = showPasswordSignIn(
        publicOptions, statusMessage, code, password, confirmation, registeredEmailConflict, errorMessage,
        proof, challenge, retryAt, purpose, screen
    )
}
