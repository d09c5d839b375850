/*
 * Wraps the reading pager as a no-argument composable whose arrow flags and click actions read the
 * page index and page list through shared references, so each composition and each click sees
 * their current values.
 */
package app.lorsaza.memo

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlin.jvm.internal.Ref

internal class MemoReadingPagerContent(
    private val counter: String,
    private val page: Ref.IntRef,
    private val pages: Ref.ObjectRef<List<String>>,
    private val ink: Color,
    private val compactPager: Boolean,
    private val onPage: (Int) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Example: with pages of lengths 10, 20 and 30 at page 1, onNext reports 30 and onPrevious
        // 0; at page 0, onPrevious takes no pages and reports 0.
        MemoReadingPager(
            counter = counter,
            previous = page.element > 0,
            next = page.element < pages.element.lastIndex,
            // The target position is the character count of all pages before the target page.
            onPrevious = { onPage(pages.element.take((page.element - 1).coerceAtLeast(0)).sumOf { it.length }) },
            onNext = { onPage(pages.element.take(page.element + 1).sumOf { it.length }) },
            foreground = ink,
            compact = compactPager
        )
    }
}
