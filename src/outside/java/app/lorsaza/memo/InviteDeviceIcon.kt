/*
 * Draws a 20dp QR glyph in the ink tint for one display.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun InviteDeviceIcon(device: MemoDisplay) {
    // Fills %s with the device name, giving each display's invite icon a distinct spoken
    // description.
    Icon(painter = painterResource(R.drawable.memo_proto_qr), contentDescription =
    String.format(tr("Invite to %s", "邀请加入 %s"), device.name), modifier =
    Modifier.size(20.dp), tint = ink)
}
