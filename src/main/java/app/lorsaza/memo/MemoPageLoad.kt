/*
 * Loads the memo board page that follows cursor, for the requested filter.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

internal class MemoPageLoad(
    private val client: MemoClient,
    private val cursor: String,
    private val requestedFilter: MemoBoardFilter,
    private val providers: MutableState<MemoProviders>,
) : suspend (String) -> PhoneMemoPage {
    /**
     * providers.value is read at invoke time, not at construction, so the newest memoBoardFilters
     * in the state are used.
     */
    override suspend fun invoke(token: String): PhoneMemoPage =
        client.memoBoardPage(token, cursor, requestedFilter, providers.value.memoBoardFilters)
}
