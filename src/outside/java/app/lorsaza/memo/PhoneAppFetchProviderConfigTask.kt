/*
 * Suspending wrapper that passes the client and three provider-config holders straight to
 * fetchProviderConfig, so callers need a coroutine.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

private suspend fun fetchProviderConfigTask(
    client: MemoClient,
    providers: MutableState<MemoProviders?>,
    providerConfigLoaded: MutableState<Boolean>,
    providerConfigFailed: MutableState<Boolean>,
) {
    fetchProviderConfig(client, providers, providerConfigLoaded, providerConfigFailed)
}
