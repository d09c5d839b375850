/*
 * Lays out each room name as a small rounded chip with an icon inside a FlowRow, so the chips wrap
 * onto a new line when the width runs out. The list is walked in order and one chip is emitted per
 * entry, duplicates included; an empty list emits nothing.
 */
package app.lorsaza.memo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

private class RoomNamesRow(private val roomNames: List<String>) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun FlowRowScope.invoke() {
        for (name in roomNames) {
            // Background is applied before padding, so the rounded colored shape also covers the
            // 8dp by 3dp inset around the icon and text.
            Row(
                modifier = Modifier
                    .background(
                        color = Color(0xFFE8EFF5),
                        shape = RoundedCornerShape(size = 6.dp)
                    )
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(space = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null description marks the icon as decorative; the name text beside it carries
                // the meaning.
                Icon(
                    painter = painterResource(id = R.drawable.memo_proto_frame),
                    contentDescription = null,
                    modifier = Modifier.size(size = 11.dp),
                    tint = secondaryInk
                )
                Text(text = name, color = ink, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
