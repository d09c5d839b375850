/*
 * Draws the email and password sign-in form, choosing what to show from screen.value: email entry,
 * code entry, password sign-in, password setting or profile naming. All form state lives in
 * MutableState holders owned by the caller. The composable reads them to draw fields and buttons,
 * and its click handlers either write them directly or pass them to a flow function run inside
 * execute, cancelCode, switchToEmail or showPasswordSignIn. When one of these writes
 * screen.value, recomposition draws the matching branch. A shared footer for errors, notices,
 * configuration problems and progress follows every screen, and submitPasswordSignIn checks the
 * password form before its request starts.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Stateless composable that keeps all of its state in the caller's holders, so it can be
 * recomposed at any time without losing input. It extends ColumnScope so that
 * Modifier.align(Alignment.End) is available to the "Forgot password?" link. waiting turns off
 * every field and action and shows the progress bar. validEmail decides whether a code may be
 * sent, and a non-zero seconds blocks sending and resending. Each flow function is called with the
 * holders, and the function it returns is invoked inside the block given to execute or cancelCode.
 */
@Composable
internal fun ColumnScope.MemoCommercialAuthBody(
    securityAction: MemoSecurityAction?,
    emailLabel: String,
    waiting: Boolean,
    accountEmail: String?,
    validEmail: Boolean,
    publicOptions: MemoPublicAuthOptions?,
    statusMessage: PhoneNoticeState,
    scope: CoroutineScope,
    json: Json,
    request: suspend (String, JsonObject) -> JsonObject,
    onSession: (MemoSession, Boolean) -> Unit,
    onUpdated: (String) -> Unit,
    cancelChallenges: Boolean,
    passwordLabel: String,
    screen: MutableState<AuthScreen>,
    email: MutableState<String>,
    errorMessage: MutableState<String?>,
    purpose: MutableState<AuthPurpose>,
    seconds: MutableIntState,
    currentEmailProof: MutableState<String?>,
    challenge: MutableState<String?>,
    retryAt: MutableLongState,
    code: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    registeredEmailConflict: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    proof: MutableState<String?>,
    name: MutableState<String>) { when (screen.value) {
        // EMAIL and NEW_EMAIL share one branch. During a security action on the EMAIL screen the
        // address cannot be edited and accountEmail is shown as text instead. A null accountEmail
        // is formatted through orEmpty. NEW_EMAIL always shows the editable field.
        AuthScreen.EMAIL,
        AuthScreen.NEW_EMAIL -> {if (securityAction != null && screen.value != AuthScreen.NEW_EMAIL) {
                Text(
                    tr(
                        "We’ll send a verification code to %s.",
                        "我们会将验证码发送至 %s。"
                    ).format(accountEmail.orEmpty()),
                    color = SecondaryInk,
                    textAlign = TextAlign.Center
                )
            } else {
                // Every edit cuts the address to at most 254 characters and clears any earlier
                // error, so a stale message disappears as soon as the user types.
                PhoneAuthLabeledField(
                    email.value,
                    { email.value = it.take(254); errorMessage.value = null },
                    emailLabel,
                    tr("Enter your email", "输入你的邮箱"),
                    !waiting,
                    KeyboardType.Email
                )
            }
            // NEW_EMAIL on the screen takes priority over the stored purpose. For example, if
            // purpose.value is EMAIL_SIGN_IN while the screen is NEW_EMAIL, the button label and
            // the request both use NEW_EMAIL. Otherwise the stored purpose is used unchanged.
            val currentPurpose = if (screen.value == AuthScreen.NEW_EMAIL) {
                AuthPurpose.NEW_EMAIL
            } else {
                purpose.value
            }
            // The label depends on the derived purpose. The button is enabled only when the form
            // is not waiting, the address is valid and the resend countdown is at zero, so with
            // seconds at 45 it stays disabled.
            PhoneAuthAction(
                when (currentPurpose) {
                    AuthPurpose.EMAIL_REGISTRATION ->
                        tr("Send verification code", "发送验证邮件")

                    AuthPurpose.EMAIL_SIGN_IN ->
                        tr("Send sign-in code", "发送登录验证码")

                    else -> tr("Send code", "发送验证码")
                },
                !waiting && validEmail && seconds.intValue == 0,
                onClick = {
                execute(
                    publicOptions,
                    statusMessage,
                    scope,
                    busy,
                    registeredEmailConflict,
                    errorMessage,
                    retryAt
                ) {
                        // The derived currentPurpose captured by this lambda is passed in rather
                        // than purpose.value, which is what lets a NEW_EMAIL screen send a
                        // NEW_EMAIL request.
                        authBegin(
                            currentPurpose,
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
                        )
                    }
                }
            )
            // Links for switching modes appear only when no security action is in progress.
            // Purposes without a case here, such as NEW_EMAIL, fall through to the else branch and
            // show no link.
            if (securityAction == null) when (purpose.value) {
                // A code sign-in can switch to password sign-in through showPasswordSignIn, or to
                // account creation.
                AuthPurpose.EMAIL_SIGN_IN -> {AuthLink(
                        tr("Use password instead", "改用密码登录"),
                        !waiting,
                        onClick = {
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
                    )
                    // The trailing lambda is the link's click handler.
                    AuthAccountLink(
                        tr("Need an account?", "还没有账号？"),
                        tr("Create account", "创建账号"),
                        !waiting
                    ) {
                        // Resets the shared holders through switchToEmail and continues with the
                        // registration purpose.
                        switchToEmail(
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
                            AuthPurpose.EMAIL_REGISTRATION
                        )
                    }
                }
                // Registration offers a way back to sign-in. It uses the same showPasswordSignIn
                // call as the code sign-in case.
                AuthPurpose.EMAIL_REGISTRATION -> {AuthAccountLink(
                        tr("Already have an account?", "已有账号？"),
                        tr("Sign in", "登录"),
                        !waiting
                    ) {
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
                }
                // Recovery only offers a return to sign-in and has no account-creation link.
                AuthPurpose.RECOVERY -> {AuthLink(tr(
                                "Back to sign in",
                                "返回登录"
                            ),
                            !waiting,
                            onClick = {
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
                            })
                }else -> Unit
            }
        }

        // The code field keeps only decimal digits and at most six of them. digitToIntOrNull also
        // accepts other Unicode decimal digits, and toString turns each into ASCII. For example,
        // pasting "12-3 45678" gives "123456", and full-width "１２" becomes "12". The error is
        // passed into this field, so the shared footer skips it on this screen.
        AuthScreen.CODE -> {MemoAuthCodeField(
                code.value,
                { value ->
                    code.value = value.mapNotNull { it.digitToIntOrNull()?.toString() }
                        .joinToString("").take(6)
                    errorMessage.value = null
                },
                tr("Verification code", "验证码"),
                !waiting,
                errorMessage.value
            )
            // The label follows the stored purpose. The button is enabled only at exactly six
            // digits: five digits keep it disabled, and the input filter never lets a seventh
            // through.
            PhoneAuthAction(
                when (purpose.value) {
                    AuthPurpose.EMAIL_REGISTRATION ->
                        tr("Verify email", "验证邮箱")

                    AuthPurpose.EMAIL_SIGN_IN ->
                        tr("Verify and sign in", "验证并登录")

                    else -> tr("Continue", "继续")
                },
                !waiting && code.value.length == 6,
                onClick = {
                    execute(
                        publicOptions,
                        statusMessage,
                        scope,
                        busy,
                        registeredEmailConflict,
                        errorMessage,
                        retryAt
                    ) {
                        // Receives both session and update callbacks together with the proof
                        // holders, so every outcome of verification is handled inside the flow
                        // rather than here.
                        VerifyCodeAction(
                            json,
                            request,
                            challenge,
                            code,
                            onSession,
                            statusMessage,
                            onUpdated,
                            password,
                            confirmation,
                            registeredEmailConflict,
                            errorMessage,
                            proof,
                            currentEmailProof,
                            screen,
                            email,
                            retryAt,
                            purpose,
                        )()
                    }
                }
            )
            // While the countdown runs, the link shows the remaining time as minutes and seconds.
            // For example, 75 seconds gives 75 / 60 = 1 and 75 % 60 = 15, shown as "01:15".
            // Locale.ROOT keeps the digits ASCII whatever the device locale. The link is enabled
            // only once seconds reaches zero.
            AuthLink(if (seconds.intValue > 0) {
                    tr(
                        "Resend code in %s",
                        "%s 后重发验证码"
                    ).format(
                        String.format(
                            Locale.ROOT,
                            "%02d:%02d",
                            seconds.intValue / 60,
                            seconds.intValue % 60
                        )
                    )
                } else {
                    // At zero the label drops the timer.
                    tr("Resend code", "重新发送")
                },
                !waiting && seconds.intValue == 0,
                onClick = {
                    execute(
                        publicOptions, statusMessage, scope, busy, registeredEmailConflict,
                        errorMessage, retryAt,
                    ) {
                        // Unlike the first send, resending passes the purpose holder itself, so it
                        // uses the stored purpose even when the code came from the NEW_EMAIL
                        // screen.
                        ResendCodeAction(
                            purpose,
                            json,
                            request,
                            email,
                            currentEmailProof,
                            challenge,
                            retryAt,
                            code,
                            password,
                            confirmation,
                            registeredEmailConflict,
                            errorMessage,
                            screen,
                        )()
                    }
                }
            )
            // During a security action only a new-email replacement offers a way to change the address.
            if (securityAction == null || purpose.value == AuthPurpose.NEW_EMAIL) {
                // Goes through cancelCode, which receives cancelChallenges, the current challenge,
                // the screen and the request function together with the usual execute arguments.
                // MemoBackToVerificationEmail is supplied as the block that resets the form.
                AuthLink(
                    tr("Use a different email", "使用其他邮箱"),
                    !waiting,
                    onClick = {
                        cancelCode(
                            cancelChallenges,
                            challenge,
                            screen,
                            request,
                            publicOptions,
                            statusMessage,
                            scope,
                            busy,
                            registeredEmailConflict,
                            errorMessage,
                            retryAt) {
                                MemoBackToVerificationEmail(
                                    purpose,
                                    code,
                                    password,
                                    confirmation,
                                    registeredEmailConflict,
                                    errorMessage,
                                    retryAt,
                                    screen,
                                    publicOptions,
                                    statusMessage,
                                    proof,
                                    challenge,
                                )()
                            }
                    }
                )
            }
            // Shown only after a flow has set registeredEmailConflict. It offers sign-in through
            // the same cancelCode path, with MemoShowPasswordSignIn as the block that follows.
            if (registeredEmailConflict.value) {
                AuthLink(
                    tr("Sign in", "登录"),
                    !waiting,
                    onClick = {
                        cancelCode(
                            cancelChallenges,
                            challenge,
                            screen,
                            request,
                            publicOptions,
                            statusMessage,
                            scope,
                            busy,
                            registeredEmailConflict,
                            errorMessage,
                            retryAt) {
                                MemoShowPasswordSignIn(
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
                                )()
                            }
                    }
                )
            }
        }

        // Password sign-in always shows an editable email field, limited to 254 characters like
        // the email screen.
        AuthScreen.PASSWORD_SIGN_IN -> {PhoneAuthLabeledField(
                email.value,
                { email.value = it.take(254); errorMessage.value = null },
                emailLabel,
                tr("Enter your email", "输入你的邮箱"),
                !waiting,
                KeyboardType.Email
            )
            // Passwords are cut to 128 characters and clear the error on every edit.
            // KeyboardType.Password is passed so the field uses a password keyboard.
            PhoneAuthLabeledField(
                password.value,
                { password.value = it.take(128); errorMessage.value = null },
                passwordLabel,
                tr("Enter your password", "输入密码"),
                !waiting,
                KeyboardType.Password
            )
            // Right-aligned through the ColumnScope receiver. Switches to the email screen with
            // the RECOVERY purpose.
            AuthLink(
                tr("Forgot password?", "忘记密码？"),
                !waiting,
                modifier = Modifier.align(Alignment.End),
                onClick = {
                switchToEmail(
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
                    AuthPurpose.RECOVERY
                )
            })
            // Unlike the other actions, this one is enabled whenever the form is not waiting. A
            // click with bad input therefore produces an error message from submitPasswordSignIn
            // instead of a silently disabled button.
            PhoneAuthAction(
                tr("Sign in", "登录"),
                !waiting,
                onClick = {
                submitPasswordSignIn(
                    validEmail,
                    publicOptions,
                    errorMessage,
                    password,
                    email,
                    json,
                    request,
                    onSession,
                    statusMessage,
                    onUpdated,
                    code,
                    confirmation,
                    registeredEmailConflict,
                    proof,
                    currentEmailProof,
                    screen,
                    challenge,
                    retryAt,
                    purpose,
                    scope,
                    busy
                )
            })
            // Switches to code-based sign-in and resets the shared holders through switchToEmail.
            AuthLink(
                tr(
                "Sign in with an email code",
                "使用邮箱验证码登录"
            ),
                !waiting,
                onClick = {
                switchToEmail(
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
                    AuthPurpose.EMAIL_SIGN_IN
                )
            })
            // Provider buttons appear only when public options are present, and waiting is passed
            // on so they are disabled during a request.
            publicOptions?.let { AuthProviderRow(it, waiting) }
            // The trailing lambda starts registration, the same as the link on the email sign-in
            // screen.
            AuthAccountLink(tr("New to Lorsaza Memo?", "首次使用 Lorsaza Memo？"),
                tr("Create account", "创建账号"), !waiting) {
                // The arguments are the same as the other switchToEmail calls, ending with
                // EMAIL_REGISTRATION.
                switchToEmail(
                    publicOptions, statusMessage, code, password, confirmation,
                    registeredEmailConflict, errorMessage, proof, challenge, retryAt,
                    purpose, screen
                , AuthPurpose.EMAIL_REGISTRATION,)
            }
        }

        // Hints appear only after something has been typed. An empty password never counts as
        // short, and an empty confirmation never counts as mismatched.
        AuthScreen.PASSWORD_SET -> {
            // Flags the password only when it is non-empty and memoCommercialPasswordValid rejects
            // it.
            val shortPassword = password.value.isNotEmpty() && !memoCommercialPasswordValid(password.value)
            // Compares the two fields exactly. For example, "abc12" against "abc1" is flagged,
            // while "" against anything is not.
            val mismatchedPassword = confirmation.value.isNotEmpty() && confirmation.value != password.value
            // The same screen serves registration and password replacement. Registration keeps the
            // caller's label and a "Continue" button, and other purposes show "New password" and
            // "Save password".
            val registeringPassword = purpose.value == AuthPurpose.EMAIL_REGISTRATION
            // The field's last argument is the inline hint, or null when there is nothing to show.
            PhoneAuthLabeledField(
                    password.value,
                    { password.value = it.take(128); errorMessage.value = null },
                    if (registeringPassword) passwordLabel else tr("New password", "新密码"),
                    tr("Enter your password", "输入你的密码"),
                    !waiting,
                    KeyboardType.Password,
                    if (shortPassword) tr(
                        "Use at least 8 characters with letters and numbers only.",
                        "请使用至少 8 位字母和数字。"
                    ) else null
            )
            // The confirmation field has the same 128-character limit as the password field, so
            // the two can still match after being cut.
            PhoneAuthLabeledField(
                    confirmation.value,
                    { confirmation.value = it.take(128); errorMessage.value = null },
                    tr("Confirm password", "确认密码"),
                    tr("Enter your password again", "再次输入你的密码"),
                    !waiting,
                    KeyboardType.Password,
                    if (mismatchedPassword) tr(
                        "Passwords don’t match.",
                        "两次输入的密码不同。"
                    ) else null
            )
            // A fixed hint is always shown under the fields, whatever their state.
            Text(
                tr(
                    "At least 8 characters, including letters and numbers.",
                    "字母和数字组合，至少8个字符"
                ),
                color = SecondaryInk,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            // Enabled only when the password passes memoCommercialPasswordValid and the
            // confirmation equals it. So a valid password with an empty confirmation shows no
            // mismatch hint but still keeps the button disabled.
            PhoneAuthAction(
                if (registeringPassword) {
                    tr("Continue", "继续")
                } else {
                    tr("Save password", "保存密码")
                },
                !waiting && memoCommercialPasswordValid(password.value) && confirmation.value == password.value,
                onClick = {
                execute(
                    publicOptions,
                    statusMessage,
                    scope,
                    busy,
                    registeredEmailConflict,
                    errorMessage,
                    retryAt
                ) {
                        // Receives the proof holder along with the session and update callbacks,
                        // so the result of setting the password is handled inside the flow.
                        setPassword(
                            proof,
                            password,
                            confirmation,
                            json,
                            request,
                            onSession,
                            statusMessage,
                            onUpdated,
                            code,
                            registeredEmailConflict,
                            errorMessage,
                            currentEmailProof,
                            screen,
                            challenge,
                            email,
                            retryAt,
                            purpose,
                        )
                    }
                }
            )
        }

        // The display name is cut to 160 characters and clears the error on each edit.
        AuthScreen.PROFILE -> {PhoneAuthLabeledField(
                name.value,
                { name.value = it.take(160); errorMessage.value = null },
                tr("Display name", "显示名称"),
                tr("Your name", "你的名字"),
                !waiting
            )
            // Enabled only when memoDisplayName returns a non-null value for the current text.
            PhoneAuthAction(
                tr("Create account", "创建账号"),
                !waiting && memoDisplayName(name.value) != null,
                onClick = {
                execute(
                    publicOptions,
                    statusMessage,
                    scope,
                    busy,
                    registeredEmailConflict,
                    errorMessage,
                    retryAt
                ) {
                        // Receives proof and name, and otherwise the same state holders as the
                        // other completion flows.
                        completeProfile(
                            proof,
                            name,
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
                            currentEmailProof,
                            screen,
                            challenge,
                            email,
                            retryAt,
                            purpose,
                        )
                    }
                }
            )
        }
    }
    // On the code screen the error is shown by the code field itself.
    val error = errorMessage.value
    // Polite live-region semantics let accessibility services announce a new error without
    // interrupting speech that is already playing.
    if (screen.value != AuthScreen.CODE && error != null) {
        Text(
            error,
            color = MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
        )
    }
    // The transient notice is drawn on every screen, after any form error.
    PhoneTransientNotice(statusMessage)
    // Errors from loading public options are shown on every screen, separately from the form's own
    // errorMessage.
    publicOptions?.let { options ->
        options.error?.let { message -> Text(
                    message,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.semantics {
                        liveRegion = LiveRegionMode.Polite
                    }
                )
        }
        // Shown when loading the configuration failed, or when it loaded without strictEmailAuth.
        // While loading is still in progress and has not failed, nothing is shown. For example,
        // with configLoaded true and strictEmailAuth false the message appears. The PROFILE screen
        // never shows it.
        if (screen.value != AuthScreen.PROFILE && (options.configFailed || (
                options.configLoaded &&
                !options.providers.strictEmailAuth
            ))
        ) {
            // The message is plain secondary text, not an error, and it sits just above the retry
            // link.
            Text(
                tr(
                    "Email sign-in is temporarily unavailable.",
                    "邮箱登录暂不可用。"
                ),
                color = SecondaryInk,
                textAlign = TextAlign.Center
            )
            // Retry calls the options' own onRetry directly, without going through execute, and is
            // disabled while waiting.
            AuthLink(
                tr("Try again", "重试"),
                !waiting,
                onClick = options.onRetry
            )
        }
    }
    // A full-width progress bar is shown while waiting, under all other content.
    if (waiting) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Checks are made in order and only the first failure is reported. For example, an invalid address
 * with an empty password shows only the email message, and no request is sent. When both checks
 * pass, onLeaveSignIn is called if the options and the callback are present. MemoPasswordLogin
 * then runs inside execute, which shares busy, errorMessage and retryAt with every other action.
 * publicOptions may be null and the sign-in still proceeds.
 */
private fun submitPasswordSignIn(
    validEmail: Boolean, publicOptions: MemoPublicAuthOptions?, errorMessage: MutableState<String?>,
    password: MutableState<String>, email: MutableState<String>,
    json: Json, request: suspend (String, JsonObject) -> JsonObject,
    onSession: (MemoSession, Boolean) -> Unit, statusMessage: PhoneNoticeState,
    onUpdated: (String) -> Unit, code: MutableState<String>,
    confirmation: MutableState<String>, registeredEmailConflict: MutableState<Boolean>,
    proof: MutableState<String?>, currentEmailProof: MutableState<String?>,
    screen: MutableState<AuthScreen>, challenge: MutableState<String?>,
    retryAt: MutableLongState, purpose: MutableState<AuthPurpose>,
    scope: CoroutineScope, busy: MutableState<Boolean>,
) {
    when {
        // validEmail is computed by the caller, outside this function.
        !validEmail -> errorMessage.value =
            tr("Enter a valid email address.", "请输入有效邮箱地址。")

        // Only emptiness is checked here. The password strength rules apply only on the
        // password-setting screen.
        password.value.isEmpty() -> errorMessage.value =
            tr("Enter your password", "输入密码")

        else -> {
            // Called synchronously before execute starts the request, and skipped without error
            // when either the options or the callback is null.
            publicOptions?.onLeaveSignIn?.invoke()
            execute(
                publicOptions, statusMessage, scope, busy,
                registeredEmailConflict, errorMessage, retryAt,
            ) {
                // Receives the email and password holders along with the reset and navigation
                // holders, so each outcome, such as a session or a later screen, is handled inside
                // the flow.
                MemoPasswordLogin(
                    email,
                    password,
                    json,
                    request,
                    onSession,
                    statusMessage,
                    onUpdated,
                    code,
                    confirmation,
                    registeredEmailConflict,
                    errorMessage,
                    proof,
                    currentEmailProof,
                    screen,
                    challenge,
                    retryAt,
                    purpose,
                )()
            }
        }
    }
}
