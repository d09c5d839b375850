/*
 * Builds a full-screen step for confirming that this screen pairs with a room, choosing a
 * side-by-side or a stacked layout from the space that BoxWithConstraints reports. The screen
 * stacks a header, a step row, a headline and a body holding the artwork, the room card, the
 * explanation, the actions, a progress bar and an error line. All state comes from the caller:
 * busy and error are only read, and user choices go back through onCancel and onConfirm.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// Pairing claim screen: lays out the confirmation card, the steps, the actions
// and the status text for the room.
@Composable
fun MemoPairingClaim(
    room: String,
    requester: String?,
    time: String,
    busy: Boolean,
    error: String?,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    replacement: Boolean = false,
    roomTimeZone: String? = null,
) {
    // The constraints are measured after the system-bar insets and the 20dp padding, so the
    // breakpoints below apply to the usable area rather than the raw window.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(20.dp),
    ) {
        // Wide needs at least 580dp of width and a width no smaller than the height: 600x400 is
        // wide, while 600x900 stays stacked.
        val wideLayout = maxWidth >= 580.dp && maxWidth >= maxHeight
        // The time uses its own 500dp threshold, regardless of orientation, so a 540dp-wide
        // portrait screen shows the time but keeps the stacked layout.
        val showTime = maxWidth >= 500.dp
        // Art height is 43% of the available height, clamped to 125–320dp: 800dp gives 344 and
        // becomes 320, and 200dp gives 86 and becomes 125.
        val artHeight = (maxHeight * 0.43f).coerceIn(125.dp, 320.dp)
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(Modifier.fillMaxWidth().heightIn(min = 48.dp), contentAlignment = Alignment.TopStart) {
                // Back is disabled while busy, so this button cannot leave the screen during a
                // pending request.
                TextButton(onClick = onCancel, enabled = !busy, modifier = Modifier.align(Alignment.CenterStart)) { Text(stringResource(R.string.common_back)) }
                // zIndex 1 draws the brand above the back button and the time when they overlap in
                // a narrow header.
                MemoTabletBrand(Modifier.align(Alignment.Center).zIndex(1f))
                if (showTime) Text(time, color = secondaryInk, modifier = Modifier.align(Alignment.CenterEnd))
            }
            val guideSteps = listOf(
                tr("Get the app", "下载应用"),
                tr("Pair your screen", "配对屏幕"),
                tr("Confirm connection", "确认连接"),
            )
            // The steps wrap onto extra lines when the width runs short and stay centred with 10dp
            // gaps.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                MemoGuideSteps(guideSteps, "confirm")
            }
            Text(
                text = if (replacement) tr("Confirm replacement", "确认更换屏幕") else tr("Confirm the connection", "确认连接"),
                fontSize = if (wideLayout) 37.sp else 29.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // weight(1f) gives the body whatever height is left after the header, the steps and
            // the title, and the inner column's fillMaxHeight fills exactly that.
            Row(
                Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Wide layouts place the art beside the content in a 0.4 to 0.6 split, and narrow
                // ones place it inside the scroll column, so the art is drawn exactly once.
                if (wideLayout) GuideArt("tablet-connection", Modifier.weight(0.4f).height(artHeight))
                // Scrolling keeps the card, text and actions reachable when they overflow the
                // body, and CenterVertically centres them when they fit.
                Column(
                    Modifier
                        .weight(if (wideLayout) 0.6f else 1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Stacked art is capped at 210dp, so a 320dp artHeight is drawn at 210dp.
                    if (!wideLayout) GuideArt("tablet-connection", Modifier.fillMaxWidth().height(artHeight.coerceAtMost(210.dp)))
                    Surface(Modifier.fillMaxWidth(), shape = memoCorner, color = Color(0xFFE8F4EE)) {
                        MemoPairingClaimCard(room = room, roomTimeZone = roomTimeZone, requester = requester)
                    }
                    Text(
                        if (replacement) {
                            tr(
                                "Prepare this screen for this room. Your current screen stays connected until you confirm replacement on your phone.",
                                "为此房间准备新屏幕。你在手机上确认更换之前，原屏幕会保持连接。",
                            )
                        } else {
                            tr("Confirm on this screen to let your phone send Memos here.", "在这块屏幕上确认后，手机即可发送 Memo。")
                        },
                        color = secondaryInk,
                    )
                    // The actions wrap to a new row instead of clipping in a narrow column.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        MemoPairingClaimActions(onCancel, busy, onConfirm, replacement)
                    }
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // The error shows whenever it is non-null, whatever busy is, so it stays
                    // beside the progress bar until the caller clears it.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
}
