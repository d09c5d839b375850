/*
 * Draws a 19dp edit glyph in the ink tint for one display.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun EditDeviceIcon(device: MemoDisplay) {
    // Fills %s with the device name so screen readers announce which display would be edited.
    Icon(painter = painterResource(R.drawable.memo_proto_edit), contentDescription =
    String.format(tr("Edit %s", "编辑 %s"), device.name), modifier =
    Modifier.size(19.dp), tint = ink)
}
