/*
 * Draws a time-zone warning badge for one display: a language glyph overlapped by a small warning
 * glyph.
 */
package app.lorsaza.memo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun TimeZoneBadge(device: MemoDisplay) {
    val label = String.format(tr("Time zone differs for %s", "%s 的时区不同"), device.name)
    val tint = Color(0xFF8A4B17)
    // Only the 22dp box carries the label; both icons pass null, so the badge is announced once.
    Box(Modifier.size(22.dp).semantics { contentDescription = label }, contentAlignment = Alignment.TopStart) {
        Icon(painterResource(R.drawable.memo_proto_language), null, Modifier.align(Alignment.TopStart).size(17.dp), tint = tint)
        // At bottom-end, this 11dp glyph overlaps the 17dp one by 6dp (17 + 11 − 22); its paper
        // circle keeps it legible there.
        Icon(painterResource(R.drawable.memo_proto_warning), null, Modifier.align(Alignment.BottomEnd).size(11.dp).background(Paper, CircleShape), tint = tint)
    }
}
