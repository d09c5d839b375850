/*
 * Shows a tappable summary row for memo recipients, with their names, the time window and, for a
 * single recipient, the zone. Tapping only sets the shared chooseMemoTargets flag to true, so the
 * caller decides what opens. When canEdit is false, the click is disabled and the trailing arrow
 * is hidden.
 */
package app.lorsaza.memo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun MemoTargetsRowContent(
    canEdit: Boolean,
    chooseMemoTargets: MutableState<Boolean>,
    recipients: List<MemoDisplay>,
    window: String,
    zone: String,
) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = canEdit) {
            // This row never sets the flag back to false. Resetting it is up to whoever observes
            // the state.
            chooseMemoTargets.value = true
        }.heightIn(min = 58.dp).padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight of 1f gives the text column all the width that is left, which keeps the arrow
        // at the end of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // joinToString uses ", " by default, so recipients named A and B show "A, B". An empty
            // list gives "", which falls back to the prompt.
            Text(
                recipients.joinToString { it.name }.ifEmpty { tr("Choose screens", "选择屏幕") },
                fontWeight = FontWeight.SemiBold, color = Ink,
            )
            Text(window, color = SecondaryInk, style = MaterialTheme.typography.bodySmall)
            // The zone appears only when there is exactly one recipient and the zone is not empty.
            // Two recipients never show a zone line.
            if (recipients.size == 1 && zone.isNotEmpty()) {
                Text(zone, color = SecondaryInk, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (canEdit) {
            // The back drawable is turned 180 degrees so it points forward. It has no content
            // description and is decorative.
            Icon(
                painterResource(R.drawable.memo_proto_back), contentDescription = null,
                modifier = Modifier.size(16.dp).graphicsLayer { rotationZ = 180f }, tint = Ink,
            )
        }
    }
}
