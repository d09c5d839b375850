/*
 * Sign-in helpers: one gets a Google ID token through Credential Manager, one clears Credential
 * Manager state, and one opens the Apple sign-in page in a Custom Tab. Failures become
 * ApiException values with a code, a user message and an HTTP-style status. A user cancellation is
 * rethrown as a coroutine CancellationException, so callers can tell it apart from an error.
 */
package app.lorsaza.memo

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.jallador.core.ApiException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CancellationException

/** Fetches a Google identity token using Credential Manager. */
suspend fun memoNativeGoogleToken(
    activity: Activity,
    serverClientId: String,
    nonce: String,
): String {
    // The client ID is checked before Credential Manager is touched. A mismatch fails with
    // configuration_required and status 503.
    if (!serverClientId.endsWith(".apps.googleusercontent.com")) {
        throw ApiException("configuration_required", "This sign-in method is temporarily unavailable.", 503)
    }
    return try {
        // The nonce is passed through memoProviderNonceHash rather than sent as given.
        val option = GetSignInWithGoogleOption.Builder(serverClientId)
            .setNonce(memoProviderNonceHash(nonce))
            .build()
        val result = CredentialManager.create(activity).getCredential(
            context = activity,
            request = GetCredentialRequest(listOf(option)),
        )
        val credential = result.credential
        // Only a Google ID token credential is accepted. Any other credential type fails with
        // auth_error and status 401.
        if (
            credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } else {
            throw ApiException("auth_error", "The identity could not be verified. Start sign-in again.", 401)
        }
    } catch (error: GetCredentialCancellationException) {
        // This catch must stay above the general GetCredentialException catch. Otherwise a user
        // cancel would surface as provider_unavailable.
        throw CancellationException("Provider sign-in canceled", error)
    } catch (_: GetCredentialException) {
        throw ApiException("provider_unavailable", "This sign-in method is temporarily unavailable.", 503)
    }
}

suspend fun memoClearNativeProvider(context: Context) {
    // Suspends until Credential Manager finishes clearing its credential state for the app.
    CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
}

/** Opens the Apple sign-in page in a Custom Tab once the policy allows the URL. */
fun memoOpenAppleProvider(
    activity: Activity,
    value: String,
    origin: String?,
    challenge: String,
) {
    // require throws IllegalArgumentException when the check fails, so no tab opens.
    require(memoProviderWebAllowed(value, origin, challenge))
    CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(value))
}
