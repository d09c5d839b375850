/*
 * Fills a dropdown that picks the device filter: a first entry stores null in filteredDisplay to
 * show all devices, then one entry per device stores that display's id.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.PhoneAppDeviceMenuContent(
    filteredDisplay: MutableState<String?>,
    filterMenu: MutableState<Boolean>,
    devices: MutableState<List<MemoDisplay>>
) {
    DropdownMenuItem(
        text = { Text(tr("All devices", "全部设备")) },
        onClick = {
            filteredDisplay.value = null
            filterMenu.value = false
        }
    )
    // Entries follow the order of devices.value, and every entry also sets filterMenu false so the
    // menu closes after any pick.
    devices.value.forEach { display ->
        DropdownMenuItem(
            text = { Text(DisplayItemLabel(display)) },
            onClick = {
                filteredDisplay.value = display.id
                filterMenu.value = false
            }
        )
    }
}
