/*
 * Shows the expired state of a pairing guide: a retry icon and a refresh button stacked above a
 * centred hint, all placed into MemoPairingGuideSlots. Text sizes and the visual's height come
 * from MemoPairingGuideMetrics, read from a composition local. A composable ancestor must provide
 * that local before MemoExpiredPairingGuide runs. The colour constants and the dense-vertical flag
 * sit at file level beside it.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

val MemoDownloadCardColor = Color(0xFFEDF5FE)
val MemoLinkCardColor = Color(0xFFF7F3ED)

/**
 * Defaults to null, so a read outside any provider yields null rather than metrics; being static,
 * changing the provided value recomposes the whole providing subtree.
 */
val LocalMemoPairingGuideMetrics = staticCompositionLocalOf<MemoPairingGuideMetrics?> { null }
private val LocalMemoPairingDenseVertical = staticCompositionLocalOf { false }

@Composable
fun MemoExpiredPairingGuide(enabled: Boolean, refresh: () -> Unit) {
    // checkNotNull throws IllegalStateException when no ancestor provides metrics, so this guide
    // only works inside a provider.
    val guide = checkNotNull(LocalMemoPairingGuideMetrics.current)
    // The Column's height is fixed to guide.qrSide, and SpaceEvenly splits the leftover space into
    // equal gaps around the icon and the button.
    MemoPairingGuideSlots(
        summary = tr("This pairing code expired", "此配对码已过期"),
        visual = {
            Column(
                modifier = Modifier
                    .height(guide.qrSide)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceEvenly
            ) {
                // With a null contentDescription, accessibility services skip the icon, and the
                // button text carries the meaning.
                Icon(
                    painterResource(R.drawable.memo_proto_retry),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = brandBlue
                )
                // refresh runs only while enabled is true, and heightIn keeps the button at least
                // 56dp tall even with a small bodySize.
                Button(
                    onClick = refresh, enabled = enabled,
                    modifier = Modifier.heightIn(min = 56.dp),
                    shape = RoundedCornerShape(16.dp),
                    contentPadding = PaddingValues(horizontal = 26.dp, vertical = 10.dp)
                ) {
                    Text(
                        tr("Refresh code", "刷新配对码"),
                        fontSize = guide.bodySize
                    )
                }
            }
        },
        action = {
            Text(
                tr("Get a fresh code to enter or scan in Lorsaza Memo.", "获取新配对码，在 Lorsaza Memo 输入或扫描。"),
                color = secondaryInk,
                fontSize = guide.bodySize,
                lineHeight = guide.bodyLineHeight,
                textAlign = TextAlign.Center
            )
        }
    )
}
