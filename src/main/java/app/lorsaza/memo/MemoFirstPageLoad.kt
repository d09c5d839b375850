/*
 * Loads the first memo board page for the requested filter by passing a null cursor.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

internal class MemoFirstPageLoad(
    private val client: MemoClient,
    private val requestedFilter: MemoBoardFilter,
    private val providers: MutableState<MemoProviders>,
) : suspend (String) -> PhoneMemoPage {
    /**
     * Reads providers.value on every invocation, so a retry picks up the current memoBoardFilters.
     */
    override suspend fun invoke(token: String): PhoneMemoPage =
        client.memoBoardPage(token, null, requestedFilter, providers.value.memoBoardFilters)
}
