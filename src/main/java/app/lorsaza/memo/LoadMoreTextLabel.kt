/*
 * Renders a Row label whose wording depends on whether more memos are currently loading.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.LoadMoreTextLabel(
    loadingMoreMemos: MutableState<Boolean>,
) {
    // Reading the flag during composition makes the label recompose when the flag flips.
    val loading = loadingMoreMemos.value
    Text(tr(if (loading) "Loading Memos…" else "Load more Memos", if (loading) "正在加载 Memo…" else "加载更多 Memo"))
}
