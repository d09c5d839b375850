/*
 * Renders a centred card showing the current time in the device's time zone, plus a second line
 * with the phone's time only when the phone's zone ID differs.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Shows the device's current time and zone, and the phone's time too when its zone differs. */
@Composable
private fun ScreenTimeCard(device: MemoDisplay) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            tr("Screen time", "屏幕时间"),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // Both lines use this one instant, so they show the same moment rather than two readings
        // taken slightly apart.
        val watchNow = java.time.Instant.now()
        // ZoneId.of throws if device.timeZone is not a valid zone ID; the local date-time text
        // goes through memoDateLabel and then gets " · " and the zone ID appended.
        Text(
            memoDateLabel(
                watchNow.atZone(java.time.ZoneId.of(device.timeZone))
                    .toLocalDateTime().toString(), false,
            ) + " · " + device.timeZone,
            color = SecondaryInk,
            textAlign = TextAlign.Center,
        )
        val phoneZone = java.time.ZoneId.systemDefault()
        // IDs are compared as strings, so two IDs naming equivalent zones still count as different
        // and show the phone line.
        if (phoneZone.id != device.timeZone) {
            Text(
                tr("Phone time: %s", "手机时间：%s").format(
                    memoDateLabel(
                        watchNow.atZone(phoneZone).toLocalDateTime().toString(), false,
                    ) + " · " + phoneZone.id,
                ),
                color = SecondaryInk,
                textAlign = TextAlign.Center,
            )
        }
    }
}
