/*
 * Shows a full-screen status page while a display reconnects, built from a DisplayRecovery state
 * with a phase and an optional issue. The phase picks the heading, detail line, art and controls,
 * and the issue adds a status line and a recovery button. The callbacks are passed in by the
 * caller: onReady is used only in READY, and onRetry, onWifi and onSaved only while an issue is
 * set before READY. Nearly every size scales with the available width and is clamped between fixed
 * bounds, so phones and large screens share one layout.
 */
package app.lorsaza.memo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each message is passed to tr as an English and a Chinese string, and %s slots are filled with
 * roomName through format.
 */
@Composable
internal fun DisplayReconnectScreen(
    state: DisplayRecovery,
    roomName: String,
    hasSaved: Boolean,
    onReady: () -> Unit,
    onRetry: () -> Unit,
    onWifi: () -> Unit,
    onSaved: () -> Unit
) {
    // Only CONNECTING and READY are tested directly, so SYNCING is neither: it gets the welcome
    // art and counts as stage 1 in the progress bar.
    val connecting = state.phase == ReconnectPhase.CONNECTING
    val ready = state.phase == ReconnectPhase.READY
    val heading = when (state.phase) {
        ReconnectPhase.CONNECTING -> tr("Welcome back", "欢迎回来")
        ReconnectPhase.SYNCING -> tr("Syncing your Memos", "正在同步 Memo")
        ReconnectPhase.READY -> tr("You’re back online", "已恢复连接")
    }
    val detail = when (state.phase) {
        // While connecting, the room name is shown only for the two network issues; any other
        // issue, or none, gives the generic checking message.
        ReconnectPhase.CONNECTING -> when (state.issue) {
            ReconnectIssue.NO_NETWORK, ReconnectIssue.SIGN_IN_TO_NETWORK ->
                tr("Reconnecting %s to Wi-Fi…", "正在重新连接 %s 的 Wi-Fi…").format(roomName)
            else -> tr("Checking connection…", "正在检查连接…")
        }
        ReconnectPhase.SYNCING ->
            tr("Getting %s ready to display your Memos…", "正在准备在 %s 展示 Memo…").format(roomName)
        ReconnectPhase.READY ->
            tr("Your Memos are ready to display.", "Memo 已准备好。")
    }
    val issueText = when (state.issue) {
        ReconnectIssue.NO_NETWORK -> tr("Waiting for Wi-Fi.", "正在等待 Wi-Fi。")
        ReconnectIssue.SIGN_IN_TO_NETWORK -> tr("Sign in to your Wi-Fi network to continue.", "登录 Wi-Fi 网络后继续。")
        // Without saved Memos this falls back to the same text as RESTORING, because there is
        // nothing saved to offer.
        ReconnectIssue.SERVICE_UNAVAILABLE ->
            if (hasSaved) tr("Can’t sync right now. Saved Memos are still available.", "暂时无法同步，仍可阅读已保存的 Memo。")
            else tr("Restoring sync…", "正在恢复同步…")
        ReconnectIssue.SYNC_FAILED -> tr("Some Memos aren’t ready yet. We’ll try again.", "还有 Memo 未准备好，稍后会自动重试。")
        ReconnectIssue.RESTORING -> tr("Restoring sync…", "正在恢复同步…")
        ReconnectIssue.MEDIA_PENDING -> tr("Updating photos…", "正在更新照片…")
        // No issue means no extra status line is drawn.
        null -> null
    }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFFEEF6FB), Color(0xFFFAFCFD), Paper)))
            .safeDrawingPadding()
    ) {
        // compact only affects padTop; the other sizes depend on narrow and on the raw
        // constraints.
        val compact = maxHeight < 670.dp
        // Read once here: the Row and Column scopes below do not reach BoxWithConstraints' receiver.
        val maxWidth = this.maxWidth
        val maxHeight = this.maxHeight
        val narrow = maxWidth <= 550.dp
        val outerX = 18.dp
        // Scales with width and clamps, e.g. 800dp wide gives 37.2sp, while 500dp gives 23.25 and
        // is raised to 27sp.
        val titleSize = (maxWidth.value * 0.0465f).coerceIn(27f, 47f).sp
        val bodySize = (maxWidth.value * 0.0215f).coerceIn(14f, 22f).sp
        // The ready art is drawn a little smaller than the progress art, and both are capped by a
        // share of the height so the buttons stay on short screens.
        val iconSize = if (ready) {
            // Narrow example: 400dp wide and 800dp tall gives min(144, 178) = 144dp, under the
            // 192dp height cap.
            if (narrow) minOf(maxWidth * 0.36f, 178.dp).coerceAtMost(maxHeight * 0.24f)
            else (maxWidth * 0.1875f).coerceIn(115.dp, 190.dp)
                .coerceAtMost(maxHeight * 0.26f)
        } else {
            if (narrow) minOf(maxWidth * 0.43f, 205.dp).coerceAtMost(maxHeight * 0.27f)
            else (maxWidth * 0.225f).coerceIn(130.dp, 225.dp)
                .coerceAtMost(maxHeight * 0.29f)
        }
        val padTop = if (compact) 13.dp else if (narrow) 22.dp else (maxWidth * 0.0265f).coerceIn(18.dp, 28.dp)
        val padBottom = if (narrow) 22.dp else (maxWidth * 0.04f).coerceIn(20.dp, 42.dp)
        // The minimum height matches the viewport, so Center arrangement can work on narrow
        // screens, and verticalScroll still lets taller content scroll.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(start = outerX, top = padTop, end = outerX, bottom = padBottom),
            verticalArrangement = if (narrow) Arrangement.Center else Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MemoMark(Modifier.size((maxWidth.value * 0.0235f).coerceIn(19f, 24f).dp))
                Text(
                    "Brightleaf Notes",
                    color = Color(0xFF173653),
                    fontSize = (maxWidth.value * 0.019f).coerceIn(15f, 20f).sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.4).sp
                )
            }
            Spacer(Modifier.height(if (narrow) 16.dp else 8.dp))
            // In the wide layout this column must fill what remains below the brand row. With
            // 700dp of height, padTop 20 and padBottom 32, it gets 610dp. SpaceEvenly then spreads
            // the text, art and controls across it. coerceAtLeast keeps the minimum at zero or
            // more on very short screens.
            Column(
                Modifier.fillMaxWidth().heightIn(
                    min = if (narrow) 0.dp else (maxHeight - padTop - padBottom - 38.dp).coerceAtLeast(0.dp)
                ),
                verticalArrangement = if (narrow) Arrangement.spacedBy(10.dp) else Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A polite live region lets accessibility services announce the new heading and
                // messages when the phase or issue changes, without cutting off speech already in
                // progress.
                Column(
                    Modifier.widthIn(max = 720.dp).semantics { liveRegion = LiveRegionMode.Polite },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    Text(
                        heading, color = Ink,
                        fontSize = titleSize,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = (-titleSize.value * 0.05f).sp,
                        textAlign = TextAlign.Center,
                        lineHeight = (titleSize.value * 1.12f).sp
                    )
                    Text(
                        detail, color = SecondaryInk, fontSize = bodySize,
                        textAlign = TextAlign.Center,
                        lineHeight = (bodySize.value * 1.38f).sp
                    )
                    issueText?.let { Text(it, color = SecondaryInk, textAlign = TextAlign.Center) }
                }
                // The Wi-Fi art is used only while connecting; both SYNCING and READY show the
                // welcome art.
                GuideArt(if (connecting) "tablet-wifi" else "tablet-welcome", Modifier.size(iconSize))
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy((maxWidth.value * 0.010f).coerceIn(8f, 12f).dp)) {
                    // READY replaces the progress bar and issue buttons with a confirmation and a
                    // single button that calls onReady.
                    if (ready) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                            Icon(painterResource(R.drawable.memo_proto_check_circle), null, Modifier.size(18.dp), tint = Color(0xFF077451))
                            Text(
                                tr("%s connected", "%s 已连接").format(roomName),
                                color = Color(0xFF077451),
                                fontSize = (maxWidth.value * 0.019f).coerceIn(14f, 20f).sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center
                            )
                        }
                        Button(
                            onClick = onReady,
                            modifier = Modifier.heightIn(min = (maxWidth.value * 0.062f).coerceIn(45f, 64f).dp),
                            shape = RoundedCornerShape((maxWidth.value * 0.0185f).coerceIn(12f, 18f).dp),
                            contentPadding = PaddingValues(horizontal = (maxWidth.value * 0.03f).coerceIn(17f, 32f).dp, vertical = 9.dp)
                        ) {
                            Text(tr("See My Memo", "查看我的 Memo"), fontSize = (maxWidth.value * 0.0215f).coerceIn(15f, 22f).sp, fontWeight = FontWeight.SemiBold)
                        }
                    } else {
                        // Stage 0 is connecting and stage 1 is syncing; READY never reaches this
                        // branch, so the third segment is never current here.
                        val stage = if (connecting) 0 else 1
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.semantics { progressBarRangeInfo = ProgressBarRangeInfo((stage + 1).toFloat(), 0f..3f, 2) }
                        ) {
                            repeat(3) { index ->
                                Box(
                                    Modifier
                                        .size(width = (maxWidth.value * 0.038f).coerceIn(25f, 38f).dp, height = 4.dp)
                                        .background(
                                            when {
                                                // The current segment uses BrandBlue, earlier ones a
                                                // lighter blue, and later ones a pale tint.
                                                index == stage -> BrandBlue
                                                index < stage -> Color(0xFF8EB8EA)
                                                else -> Color(0xFFD5E4F1)
                                            },
                                            RoundedCornerShape(3.dp)
                                        )
                                )
                            }
                        }
                        Text(
                            tr("Please keep your display plugged in.", "请保持设备接通电源。"),
                            color = SecondaryInk,
                            fontSize = (maxWidth.value * 0.0175f).coerceIn(13f, 18f).sp,
                            textAlign = TextAlign.Center
                        )
                        // Recovery buttons appear only while an issue is set; a clean connect or
                        // sync shows just the bar and the power note.
                        if (state.issue != null) {
                            // The two network issues send the user to onWifi, while every other
                            // issue retries through onRetry.
                            val needsWifi = state.issue == ReconnectIssue.NO_NETWORK || state.issue == ReconnectIssue.SIGN_IN_TO_NETWORK
                            TextButton(onClick = if (needsWifi) onWifi else onRetry) {
                                Text(
                                    if (needsWifi) {
                                        tr("Wi-Fi settings", "Wi-Fi 设置")
                                    } else tr("Try again", "重试")
                                )
                            }
                            // The saved-Memos shortcut needs both an active issue and hasSaved,
                            // which matches the SERVICE_UNAVAILABLE text promising saved Memos.
                            if (hasSaved) TextButton(onClick = onSaved) { Text(tr("Show saved Memos", "查看已保存的 Memo")) }
                        }
                    }
                }
            }
        }
    }
}
