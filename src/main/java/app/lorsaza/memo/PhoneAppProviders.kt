/*
 * The provider config (GET config?protocol=2) and the generation that tells provider sign-in
 * attempts apart.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Loads the config into providers and returns it; a failure is flagged and thrown on. */
internal suspend fun fetchProviderConfig(
    client: MemoClient,
    providers: MutableState<MemoProviders>,
    providerConfigLoaded: MutableState<Boolean>,
    providerConfigFailed: MutableState<Boolean>,
): MemoProviders = try {
    client.call<MemoProviders>("config?protocol=2").also {
        providers.value = it
        providerConfigLoaded.value = true
        providerConfigFailed.value = false
    }
} catch (e: Exception) {
    if (e !is kotlinx.coroutines.CancellationException) providerConfigFailed.value = true
    throw e
}

/** Ends any provider sign-in in progress: later answers to it no longer match the generation. */
internal fun stopProviderSignIn(client: MemoClient, providerGeneration: MutableLongState, providerPending: MutableState<Boolean>) {
    providerGeneration.longValue += 1
    providerPending.value = false
}
