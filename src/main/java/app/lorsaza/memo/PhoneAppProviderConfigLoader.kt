/*
 * Suspends while it hands provider config loading to fetchProviderConfig, passing the client and
 * all three state holders through unchanged.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

internal suspend fun loadProviderConfig(client: MemoClient, providers: MutableState<MemoProviders>, providerConfigLoaded: MutableState<Boolean>, providerConfigFailed: MutableState<Boolean>) {
    fetchProviderConfig(client, providers, providerConfigLoaded, providerConfigFailed)
}
