/*
 * Renders the status row at the end of a memo list as one lazy-list item, picking a single message
 * from the load flags it is given. The checks run in a fixed order. Before the first page loads,
 * it shows a loading text or a retry button. After that, a narrowed filter or a pending next page
 * gives continue-searching text, and otherwise a no-memos message.
 */
package app.lorsaza.memo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class MemoBoardStatusItem(
    private val firstPageLoaded: Boolean,
    private val pageError: String?,
    private val retry: () -> Unit,
    private val busy: Boolean,
    private val filter: MemoBoardFilter,
    private val hasMore: Boolean
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        PhoneIsland {
            // Load state comes first: until the first page arrives, filter and hasMore are
            // ignored.
            if (!firstPageLoaded) {
                if (pageError == null) {
                    Text(text = tr(en = "Loading Memos…", zh = "正在加载 Memo…"))
                } else {
                    // Disabled while busy, so retry runs only when no request is marked in
                    // progress.
                    TextButton(onClick = retry, enabled = !busy) {
                        Text(text = tr(en = "Retry", zh = "重试"))
                    }
                }
            } else if (!filter.isAll) {
                // With a narrowed filter, hasMore chooses between prompting a further search and
                // reporting no match; for example, isAll() false with hasMore false shows the
                // no-match text.
                Text(
                    text =
                        if (hasMore) {
                            tr(
                                en = "More Memos may match. " + "Continue searching.",
                                zh = "后续可能还有匹配的 Memo，请继续查找。"
                            )
                        } else {
                            tr(
                                en = "No Memos match these filters.",
                                zh = "没有符合筛选条件的 Memo。"
                            )
                        }
                )
            } else if (hasMore) {
                // Without a filter, a pending page shows the same continue-searching text as the
                // filtered branch.
                Text(
                    text = tr(
                        en = "More Memos may match. " + "Continue searching.",
                        zh = "后续可能还有匹配的 Memo，请继续查找。"
                    )
                )
            } else {
                // Reached only when the first page has loaded, filter.isAll() is true and hasMore
                // is false.
                Text(text = tr(en = "No Memos yet", zh = "还没有 Memo"))
            }
        }
    }
}
