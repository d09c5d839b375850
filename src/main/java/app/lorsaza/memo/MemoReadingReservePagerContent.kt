/*
 * Composes a placeholder pager with both arrows enabled and no-op actions, whose semantics are
 * cleared so accessibility services skip it.
 */
package app.lorsaza.memo

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics

internal class MemoReadingReservePagerContent(
    private val counter: String,
    private val ink: Color
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MemoReadingPager(
            counter = counter,
            previous = true,
            next = true,
            onPrevious = {},
            onNext = {},
            modifier = Modifier.clearAndSetSemantics { },
            foreground = ink
        )
    }
}
