/*
 * Composes the empty-state message shown when there are no new memos. A bold title and a secondary
 * hint have font sizes scaled from the canvas width, and a connect button appears only when a
 * connect callback is given. The caller supplies the base modifier, which gets 20 dp padding, and
 * the items are centred with 12 dp spacing.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MemoReadingMessageContent(
    private val canvasWidth: Float,
    private val onConnect: (() -> Unit)?
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(modifier: Modifier) {
        Column(
            modifier = modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Title size is 5% of the canvas width clamped to 24–64 sp, so 800 gives 40 sp and 300
            // gives 24 sp; line height is 1.12 times that, 44.8 sp for 40.
            Text(
                text = tr("No new Memos yet", "暂无新 Memo"),
                fontSize = (canvasWidth * 0.05f).coerceIn(24f, 64f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = ((canvasWidth * 0.05f).coerceIn(24f, 64f) * 1.12f).sp
            )
            // Hint size is 2.2% of the width clamped to 14–28 sp, so 800 gives 17.6 sp.
            Text(
                text = tr("Send a Memo from your phone.", "从手机发来一条 Memo。"),
                color = SecondaryInk,
                fontSize = (canvasWidth * 0.022f).coerceIn(14f, 28f).sp,
                textAlign = TextAlign.Center
            )
            // With a null callback no button is composed.
            onConnect?.let {
                Button(onClick = it) {
                    Text(tr("Connect", "连接"))
                }
            }
        }
    }
}
