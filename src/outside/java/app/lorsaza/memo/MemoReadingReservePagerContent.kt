/*
 * Composes a placeholder pager with both arrows enabled and no-op actions, whose semantics are
 * cleared so accessibility services skip it.
 */
package app.lorsaza.memo

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics

private class MemoReadingReservePagerContent(
    private val counter: String,
    private val ink: Long
) : Function0<Unit> {
    @Composable
    override fun invoke() {
        MemoReadingPager(
            counter = counter,
            hasPrevious = true,
            hasNext = true,
            onPrevious = {},
            onNext = {},
            modifier = Modifier.clearAndSetSemantics { },
            ink = ink
        )
    }
}
