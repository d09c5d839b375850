/*
 * Draws a rounded playback dock with previous, pause/resume, next, text size and settings buttons,
 * wrapping them into rows. The caller gets the dock's measured height in dp through
 * playbackDockHeight and whether focus is inside it through dockHasFocus. Each button changes
 * caller-owned state. All buttons except settings also increment dockSignal, so anything observing
 * that counter sees every press. Settings instead flips the settings page and sets dock to false.
 */
package app.lorsaza.memo

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AnimatedVisibilityScope.DockAnimatedContent(
    displayDensity: Density,
    playbackDockHeight: MutableState<Dp>,
    dockHasFocus: MutableState<Boolean>,
    activeIds: List<String>,
    shownId: String?,
    textSizeFocus: FocusRequester,
    locale: String,
    arrivingId: MutableState<String?>,
    currentId: MutableState<String?>,
    dockSignal: MutableIntState,
    paused: MutableState<Boolean>,
    showTextSizes: MutableState<Boolean>,
    settingsPage: MutableIntState,
    dock: MutableState<Boolean>,
) {
    // Large font scales get fewer dock buttons per row.
    val largeDockType = LocalDensity.current.fontScale >= 1.5f
    // Label size scales with screen width and is clamped to 12–18: 800dp gives 13.2, 600dp gives
    // 9.9 and becomes 12, 1200dp gives 19.8 and becomes 18.
    val dockLabelSize = (LocalConfiguration.current.screenWidthDp * 0.0165f).coerceIn(12f, 18f)
    Surface(
        modifier = Modifier
            .widthIn(max = 660.dp)
            .fillMaxWidth()
            .onSizeChanged {
                // The pixel height is converted with the passed displayDensity, not LocalDensity,
                // so the stored Dp uses the caller's density.
                playbackDockHeight.value = with(displayDensity) { it.height.toDp() }
            },
        shape = RoundedCornerShape(24.dp),
        color = Paper,
        shadowElevation = 1.dp
    ) {
        // With large fonts, at most three buttons fit per row, so the five buttons wrap as 3 and
        // 2. Weight(1f) shares each row's width equally.
        FlowRow(
            horizontalArrangement = Arrangement.Center,
            maxItemsInEachRow = if (largeDockType) 3 else 5,
            modifier = Modifier
                .onFocusChanged { dockHasFocus.value = it.hasFocus }
                .focusGroup()
                .padding(6.dp),
        ) {
            // Enabled only when more than one id is active. Passing -1 steps backward.
            MemoDockAction(tr("Previous", "上一条", locale), R.drawable.memo_proto_previous, dockLabelSize, Modifier.weight(1f), activeIds.size > 1) {
                moveShownMemo(activeIds, shownId, arrivingId, currentId, dockSignal, -1)
            }
            // Label and icon both follow paused: Resume with the play icon when paused, Pause with
            // the pause icon otherwise.
            MemoDockAction(tr("Resume", "继续播放", locale).takeIf { paused.value } ?: tr("Pause", "暂停", locale), if (paused.value) R.drawable.memo_proto_play else R.drawable.memo_proto_pause, dockLabelSize, Modifier.weight(1f)) {
                paused.value = !paused.value; dockSignal.intValue = dockSignal.intValue + 1
            }
            MemoDockAction(tr("Next", "下一条", locale), R.drawable.memo_proto_next, dockLabelSize, Modifier.weight(1f), activeIds.size > 1) {
                moveShownMemo(activeIds, shownId, arrivingId, currentId, dockSignal, 1)
            }
            // Attaching textSizeFocus lets the caller move focus to this button.
            MemoDockAction(tr("Text size", "字号", locale), R.drawable.memo_proto_zoom, dockLabelSize, Modifier.weight(1f).focusRequester(textSizeFocus)) {
                showTextSizes.value = !showTextSizes.value; dockSignal.intValue = dockSignal.intValue + 1
            }
            MemoDockAction(tr("Settings", "设置", locale), R.drawable.memo_proto_settings, dockLabelSize, Modifier.weight(1f)) {
                // Opens page 1 from page 0. Any other page value returns to 0.
                settingsPage.intValue = if (settingsPage.intValue == 0) 1 else 0; dock.value = false
            }
        }
    }
}

/** One dock button: its icon over its label. */
@Composable
private fun MemoDockAction(label: String, icon: Int, labelSize: Float, modifier: Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(painterResource(icon), null, Modifier.size(24.dp))
            Text(label, fontSize = labelSize.sp, maxLines = 1)
        }
    }
}

/** Steps the shown memo by offset through the active ids; a step ends any arrival's hold. */
private fun moveShownMemo(
    activeIds: List<String>,
    shownId: String?,
    arrivingId: MutableState<String?>,
    currentId: MutableState<String?>,
    dockSignal: MutableIntState,
    offset: Int,
) {
    arrivingId.value = null
    currentId.value = memoMovePlaybackId(activeIds, shownId, offset)
    dockSignal.intValue = dockSignal.intValue + 1
}
