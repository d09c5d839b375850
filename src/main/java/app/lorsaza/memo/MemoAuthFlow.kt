/*
 * The steps behind MemoCommercialAuthBody. begin asks the server for an email code challenge and
 * moves to the code screen; submit posts a step and hands the answer to advance, which either
 * finishes with a session or an update, or moves to the screen the server names next. execute and
 * cancelCode run a step in the background with the form's busy flag and error. switchToEmail,
 * showPasswordSignIn and backToVerificationEmail only rearrange the form.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jallador.core.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * What the sign-in form needs from the phone around it: the provider config and its state, the
 * last provider error, and the actions for retrying the config, leaving a pending provider
 * sign-in and starting one.
 */
internal data class MemoPublicAuthOptions(
    val error: String?,
    val configFailed: Boolean,
    val configLoaded: Boolean,
    val providers: MemoProviders,
    val onRetry: () -> Unit,
    val onLeaveSignIn: (() -> Unit)?,
    val onProvider: (String) -> Unit,
)

/** At least 8 characters, letters and digits only, with at least one of each. */
internal fun memoCommercialPasswordValid(value: String): Boolean =
    value.length >= 8 && value.all { it.isLetterOrDigit() } && value.any { it.isLetter() } && value.any { it.isDigit() }

/** The trimmed name, or null when nothing is left. */
internal fun memoDisplayName(value: String): String? = value.trim().takeIf { it.isNotEmpty() }

/** Starts block unless a step is running; an ApiException's message becomes the form's error. */
internal fun execute(
    publicOptions: MemoPublicAuthOptions?,
    statusMessage: PhoneNoticeState,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    registeredEmailConflict: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    retryAt: MutableLongState,
    block: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true
    errorMessage.value = null
    statusMessage.clear()
    // Steps end on the main thread, where signing in lets go of the focused field.
    scope.launch(Dispatchers.Main) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // Registering an address that already has an account offers sign-in instead.
            registeredEmailConflict.value = e.code == "email_registered"
            errorMessage.value = e.message
        } catch (e: Exception) {
            errorMessage.value = tr("Cannot connect to Lorsaza Memo.", "无法连接 Lorsaza Memo。")
        } finally {
            busy.value = false
        }
    }
}

/** Cancels the pending challenge on the server when asked to, then runs block. */
internal fun cancelCode(
    cancelChallenges: Boolean,
    challenge: MutableState<String?>,
    screen: MutableState<AuthScreen>,
    request: suspend (String, JsonObject) -> JsonObject,
    publicOptions: MemoPublicAuthOptions?,
    statusMessage: PhoneNoticeState,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    registeredEmailConflict: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    retryAt: MutableLongState,
    block: () -> Unit,
) {
    val pending = challenge.value
    if (!cancelChallenges || pending == null || screen.value != AuthScreen.CODE) return block()
    execute(publicOptions, statusMessage, scope, busy, registeredEmailConflict, errorMessage, retryAt) {
        request("auth/challenges/cancel", memoObject("challengeId" to pending))
        block()
    }
}

private fun clearAuthForm(
    statusMessage: PhoneNoticeState?,
    code: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    registeredEmailConflict: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    proof: MutableState<String?>,
    challenge: MutableState<String?>,
    retryAt: MutableLongState,
) {
    statusMessage?.clear()
    code.value = ""; password.value = ""; confirmation.value = ""
    registeredEmailConflict.value = false; errorMessage.value = null
    proof.value = null; challenge.value = null; retryAt.longValue = 0L
}

internal fun switchToEmail(
    publicOptions: MemoPublicAuthOptions?,
    statusMessage: PhoneNoticeState,
    code: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    registeredEmailConflict: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    proof: MutableState<String?>,
    challenge: MutableState<String?>,
    retryAt: MutableLongState,
    purpose: MutableState<AuthPurpose>,
    screen: MutableState<AuthScreen>,
    next: AuthPurpose,
) {
    clearAuthForm(statusMessage, code, password, confirmation, registeredEmailConflict, errorMessage, proof, challenge, retryAt)
    purpose.value = next
    screen.value = AuthScreen.EMAIL
}

internal fun showPasswordSignIn(
    publicOptions: MemoPublicAuthOptions?,
    statusMessage: PhoneNoticeState,
    code: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    registeredEmailConflict: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    proof: MutableState<String?>,
    challenge: MutableState<String?>,
    retryAt: MutableLongState,
    purpose: MutableState<AuthPurpose>,
    screen: MutableState<AuthScreen>,
) {
    clearAuthForm(statusMessage, code, password, confirmation, registeredEmailConflict, errorMessage, proof, challenge, retryAt)
    purpose.value = AuthPurpose.EMAIL_SIGN_IN
    screen.value = AuthScreen.PASSWORD_SIGN_IN
}

/** Back from the code to the address it was sent to; a new-email step stays on its own screen. */
internal fun backToVerificationEmail(
    purpose: MutableState<AuthPurpose>,
    code: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    registeredEmailConflict: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    retryAt: MutableLongState,
    screen: MutableState<AuthScreen>,
    publicOptions: MemoPublicAuthOptions?,
    statusMessage: PhoneNoticeState,
    proof: MutableState<String?>,
    challenge: MutableState<String?>,
) {
    clearAuthForm(statusMessage, code, password, confirmation, registeredEmailConflict, errorMessage, proof, challenge, retryAt)
    screen.value = if (purpose.value == AuthPurpose.NEW_EMAIL) AuthScreen.NEW_EMAIL else AuthScreen.EMAIL
}

/** Asks for a code for nextPurpose and waits for it on the code screen until retryAt. */
internal suspend fun begin(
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
    nextPurpose: AuthPurpose,
) {
    val started = json.decodeFromJsonElement(
        MemoCommercialChallenge.serializer(),
        request(
            "auth/challenges",
            memoObject(
                "purpose" to nextPurpose.id,
                "email" to email.value.trim(),
                "currentEmailProof" to currentEmailProof.value.takeIf { nextPurpose == AuthPurpose.NEW_EMAIL },
            ),
        ),
    )
    purpose.value = nextPurpose
    challenge.value = started.challengeId
    retryAt.longValue = System.currentTimeMillis() + started.retryAfter * 1_000
    code.value = ""; password.value = ""; confirmation.value = ""
    registeredEmailConflict.value = false; errorMessage.value = null
    screen.value = AuthScreen.CODE
}

/** Follows the server's next step. */
internal fun advance(
    onSession: (MemoSession, Boolean) -> Unit,
    statusMessage: PhoneNoticeState,
    onUpdated: (String) -> Unit,
    code: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    registeredEmailConflict: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    proof: MutableState<String?>,
    currentEmailProof: MutableState<String?>,
    screen: MutableState<AuthScreen>,
    challenge: MutableState<String?>,
    email: MutableState<String>,
    retryAt: MutableLongState,
    purpose: MutableState<AuthPurpose>,
    result: MemoCommercialResult,
) {
    code.value = ""; challenge.value = null; errorMessage.value = null
    when (result.next) {
        "session" -> onSession(checkNotNull(result.session), purpose.value == AuthPurpose.EMAIL_REGISTRATION)
        "set_password" -> {
            proof.value = result.proof
            screen.value = AuthScreen.PASSWORD_SET
        }
        "complete_profile" -> {
            proof.value = result.proof
            screen.value = AuthScreen.PROFILE
        }
        // The current address is proven; the code for the new one goes out from the new-email screen.
        "new_email" -> {
            currentEmailProof.value = result.proof
            email.value = ""
            purpose.value = AuthPurpose.NEW_EMAIL
            screen.value = AuthScreen.NEW_EMAIL
        }
        "updated" -> onUpdated(result.email.orEmpty())
        else -> error("Unsupported sign-in step")
    }
}

internal suspend fun submit(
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
    proof: MutableState<String?>,
    currentEmailProof: MutableState<String?>,
    screen: MutableState<AuthScreen>,
    challenge: MutableState<String?>,
    email: MutableState<String>,
    retryAt: MutableLongState,
    purpose: MutableState<AuthPurpose>,
    endpoint: String,
    body: JsonObject,
    requestEmailCode: Boolean = false,
) {
    val result = json.decodeFromJsonElement(MemoCommercialResult.serializer(), request(endpoint, body))
    advance(
        onSession, statusMessage, onUpdated, code, password, confirmation, registeredEmailConflict, errorMessage,
        proof, currentEmailProof, screen, challenge, email, retryAt, purpose, result,
    )
}
