/*
 * Lays out the board's header as a row: a title that fills the spare width, then a round filter
 * button with an optional dot drawn over it. The caller owns choosingFilter; this row only ever
 * sets it to true.
 */
package app.lorsaza.memo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Header row of the phone board: title plus a filter button, with a dot
 * shown while a filter is active. */
@Composable
internal fun LazyItemScope.PhoneBoardHeader(filter: MemoBoardFilter, choosingFilter: MutableState<Boolean>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // weight(1f) gives the title all width the 48 dp button leaves, keeping the button at the
        // right edge.
        PhoneTitle(tr("Memo Board", "Memo 看板"), Modifier.weight(1f))
        // The Box stacks the dot over the button and takes its size from the button surface.
        Box(contentAlignment = Alignment.TopStart) {
            Surface(shape = CircleShape, color = Paper, shadowElevation = 1.dp) {
                IconButton(onClick = { choosingFilter.value = true }, modifier = Modifier.size(48.dp)) {
                    MemoGlyph(MemoSymbol.Filter, "筛选")
                }
            }
            // Aligned TopEnd with a 3 dp inset, the 8 dp dot sits at the button's top-right
            // corner.
            if (!filter.isAll) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(3.dp)
                        .size(8.dp)
                        .background(BrandBlue, CircleShape),
                )
            }
        }
    }
}
