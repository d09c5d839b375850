/*
 * Holds the auth form state and, when invoked, passes all of it to backToVerificationEmail. As a
 * () -> Unit, it can serve directly as a click handler for going back to the verification email
 * step.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class MemoBackToVerificationEmail(
    private val purpose: MutableState<AuthPurpose>,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val registeredEmailConflict: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val retryAt: MutableLongState,
    private val screen: MutableState<AuthScreen>,
    private val publicOptions: MemoPublicAuthOptions?,
    private val statusMessage: PhoneNoticeState,
    private val proof: MutableState<String?>,
    private val challenge: MutableState<String?>
) : () -> Unit {
    /**
     * Arguments are positional and follow backToVerificationEmail's parameter order, not this
     * constructor's. Same-typed states could be swapped without a compile error.
     */
    override fun invoke() = backToVerificationEmail(
        purpose, code, password, confirmation, registeredEmailConflict, errorMessage, retryAt, screen,
        publicOptions, statusMessage, proof, challenge
    )
}
