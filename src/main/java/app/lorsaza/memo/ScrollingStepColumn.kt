/*
 * Lays out a setup step's content in a full-width column that scrolls vertically and is at least
 * as tall as the enclosing box. Short content is centred vertically, and longer content scrolls.
 */
package app.lorsaza.memo

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BoxWithConstraintsScope.ScrollingStepColumn(
    contentScroll: ScrollState,
    step: MutableIntState,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The height minimum comes after verticalScroll, so it applies to the scrolled content and
    // uses maxHeight from the enclosing BoxWithConstraints. Step 1 spaces items 18 dp apart, and
    // every other step uses 24 dp.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(contentScroll).heightIn(min = maxHeight),
        verticalArrangement = Arrangement.spacedBy(if (step.intValue == 1) 18.dp else 24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
