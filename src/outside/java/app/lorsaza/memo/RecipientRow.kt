/*
 * Shows a full-width row naming the displays a memo draft will go to, and tapping it sets
 * chooseMemoTargets to true unless busy is set. The names come from the devices list, filtered by
 * the draft's displayIds.
 */
package app.lorsaza.memo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
private fun RecipientRow(
    busy: MutableState<Boolean>,
    chooseMemoTargets: MutableState<Boolean>,
    devices: MutableState<List<MemoDisplay>>,
    draft: Editor,
) {
    // The click handler is disabled while busy.value is true. The minimum height of 52dp holds
    // even when the name list is empty.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !busy.value) { chooseMemoTargets.value = true }.heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Names follow the order of the devices list, not of displayIds, and ids with no matching
        // device are dropped. For example, devices A(1), B(2), C(3) with displayIds {3, 1} give
        // "A, C". No matches gives an empty string.
        val names = devices.value.filter { it.id in draft.displayIds }.joinToString { it.name }
        Text(tr("To", "发送至") + ": " + names, modifier = Modifier.weight(1f), color = ink, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
        // The icon is rotated 180 degrees so it points the other way. With a null
        // contentDescription, accessibility services skip it.
        Icon(painterResource(R.drawable.memo_proto_back), contentDescription = null, modifier = Modifier.size(16.dp).graphicsLayer { rotationZ = 180f }, tint = ink)
    }
}
