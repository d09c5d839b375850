/*
 * Passes the email, code, resend-time and login-step holders straight to
 * phoneAppRequestSignInCode, which does all the work; no state is read or changed here.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Requests a sign-in code for the entered email. */
private suspend fun memoPhoneRequestCode(client: MemoClient, email: MutableState<String>, otp: MutableState<String>, resendAt: MutableLongState, loginStep: MutableIntState) {
    phoneAppRequestSignInCode(client, email, otp, resendAt, loginStep)
}
