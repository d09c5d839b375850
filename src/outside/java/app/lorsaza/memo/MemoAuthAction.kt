/*
 * Packs the auth screen's state holders, the security action, the commercial result and a callback
 * into one object that passes them all to authAction when called. As a () -> Unit, it fits
 * anywhere a plain no-argument callback is expected.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class MemoAuthAction(
    private val action: MemoSecurityAction,
    private val result: MemoCommercialResult,
    private val function: () -> Unit,
    private val purpose: MutableState<AuthPurpose>,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val registeredEmailConflict: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val screen: MutableState<AuthScreen>,
    private val retryAt: MutableLongState,
    private val publicOptions: MemoPublicAuthOptions,
    private val statusMessage: PhoneNoticeState,
    private val proof: MutableState<String?>,
    private val challenge: MutableState<String?>
) : () -> Unit {
    /**
     * Arguments go by position and follow authAction's parameter order, not the constructor's.
     * Several are same-typed MutableState<String> values, so a swapped pair such as code and
     * password would still compile.
     */
    override fun invoke() = authAction(
        action, result, function, purpose, code, password, confirmation, registeredEmailConflict,
        errorMessage, screen, retryAt, publicOptions, statusMessage, proof, challenge
    )
}
