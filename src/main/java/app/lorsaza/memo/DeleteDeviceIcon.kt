/*
 * Draws a 19dp trash glyph in the ink tint for one display.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun DeleteDeviceIcon(device: MemoDisplay) {
    // Fills %s with the device name so assistive tools say which display the icon deletes.
    Icon(painter = painterResource(R.drawable.memo_proto_trash), contentDescription =
    String.format(tr("Delete %s", "删除 %s"), device.name), modifier = Modifier.size(19.dp), tint = Ink)
}
