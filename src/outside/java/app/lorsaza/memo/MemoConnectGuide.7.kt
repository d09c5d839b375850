/*
 * Lays out one full-screen pairing step: a setup header, a headline with a subtitle, a
 * caller-supplied pairing slot that takes the leftover height, and a footer whose actions depend
 * on whether the user is skipping. The available size and font scale are measured once inside the
 * safe-drawing area. They decide three nested modes, wide, dense vertical and inline title, and
 * each mode can only hold when the one before it does. These modes choose spacing, padding,
 * alignment and the footer arrangement, and the dense flag is also passed to the pairing slot
 * through a composition local. The composable keeps no state, and every action goes back to the
 * caller through its lambda parameters.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Carries the dense-vertical flag to anything composed under its provider, and reads as false
 * outside one. Because it is static, a change in the provided value recomposes the whole provided
 * subtree rather than only the places that read it.
 */
private val LocalMemoPairingDenseVertical: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/**
 * When skipping is true, the footer shows a connect-later notice with two buttons; otherwise it
 * shows a single skip action.
 */
@Composable
fun MemoConnectGuide(
    skipping: Boolean,
    expired: Boolean,
    time: String,
    onBack: () -> Unit,
    onSkip: () -> Unit,
    onContinue: () -> Unit,
    onKeepPairing: () -> Unit,
    pairing: @Composable () -> Unit,
) {
    // The safe-drawing padding is applied before the constraints are measured. So maxWidth and
    // maxHeight are the space left after system bars and cutouts, and every layout decision below
    // uses that reduced space.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
    ) {
        // Tablet layout: wide landscape screen without a large font scale.
        val wide = maxWidth >= 1000.dp && maxWidth > maxHeight &&
            LocalDensity.current.fontScale <= 1.35f
        // Dense applies only to wide screens shorter than 820dp, and inline title also needs a
        // height under 760dp. Example: 1280x800dp at font scale 1.0 is wide and dense but keeps
        // the stacked title, while 1280x720dp also places the title and subtitle side by side.
        val pairingDenseVertical = wide && maxHeight < 820.dp
        val inlineTitle = pairingDenseVertical && maxHeight < 760.dp
        val sheetHorizontalPadding = if (wide) 48.dp else 24.dp
        // Equals the Column's inner width. On a 1280dp wide screen it is 1280 minus 2×48, giving
        // 1184dp; on a 400dp narrow screen it is 400 minus 2×24, giving 352dp.
        val contentWidth = maxWidth - sheetHorizontalPadding * 2
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = sheetHorizontalPadding,
                    top = 24.dp,
                    end = sheetHorizontalPadding,
                    bottom = if (wide) 40.dp else 24.dp,
                ),
        ) {
            // The fixed height keeps the header's share of space predictable. On wide screens the
            // offset moves it 30dp down only when drawn, not when measured, so the spacer and
            // headline below keep their positions.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (pairingDenseVertical) 48.dp else 64.dp)
                    .offset(y = if (wide) 30.dp else 0.dp),
            ) {
                // The header never shows a BLE link, and its BLE action does nothing. The close
                // button appears only on narrow screens, where it calls onBack.
                MemoTabletSetupHeader(
                    bleLinked = false,
                    showClose = !wide,
                    onOpenBle = {},
                    onClose = onBack,
                )
            }
            Spacer(
                Modifier.height(
                    if (pairingDenseVertical) 24.dp else if (wide) 32.dp else 12.dp,
                ),
            )
            // The title and subtitle are built once as lambdas so the same content can be placed
            // in either the inline Row or the stacked Column below.
            val title: @Composable () -> Unit = {
                MemoSetupHeadline(
                    text = stringResource(R.string.memo_connect_guide_title),
                )
            }
            val subtitle: @Composable () -> Unit = {
                Text(
                    text = stringResource(R.string.memo_connect_guide_subtitle),
                    style = MaterialTheme.typography.bodyLarge,
                    color = secondaryInk,
                    fontSize = if (wide) 20.sp else 18.sp,
                )
            }
            if (inlineTitle) {
                // In this inline mode the headline keeps its natural width, and the weighted
                // subtitle takes the rest of the row, wrapping inside it.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    title()
                    Box(modifier = Modifier.weight(1f)) {
                        subtitle()
                    }
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    title()
                    subtitle()
                }
            }
            Spacer(Modifier.height(if (pairingDenseVertical) 8.dp else 12.dp))
            // weight(1f) gives the pairing slot all the height left once the header, headline and
            // footer are measured. clipToBounds stops taller pairing content from drawing over the
            // footer.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clipToBounds(),
            ) {
                CompositionLocalProvider(LocalMemoPairingDenseVertical provides pairingDenseVertical) {
                    // Caps the pairing content at contentWidth. It is centered in both axes on
                    // wide screens and top-centered on narrow ones.
                    Box(
                        modifier = Modifier
                            .widthIn(max = contentWidth)
                            .fillMaxSize(),
                        contentAlignment = if (wide) Alignment.Center else Alignment.TopCenter,
                    ) {
                        pairing()
                    }
                }
            }
            Spacer(Modifier.height(if (pairingDenseVertical) 4.dp else 8.dp))
            // Right-aligns every footer item, so the notice and the buttons line up on the end
            // edge.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.End,
            ) {
                if (skipping) {
                    // On wide screens the weighted notice fills the space to the left of the
                    // buttons and is end-aligned so it sits next to them. Each item is at least
                    // 48dp tall.
                    if (wide) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(
                                modifier = Modifier.weight(1f),
                                text = tr(
                                    "Connect later in Settings, under Connect.",
                                    "稍后可在设置的连接页面连接手机。",
                                ),
                                color = secondaryInk,
                                fontSize = 20.sp,
                                lineHeight = 28.sp,
                                textAlign = TextAlign.End,
                            )
                            // The primary button calls onContinue, and the text button beside it
                            // calls onKeepPairing.
                            Button(
                                onClick = onContinue,
                                modifier = Modifier.heightIn(min = 48.dp),
                            ) {
                                Text(stringResource(R.string.memo_setup_keep_pairing_connect))
                            }
                            TextButton(
                                onClick = onKeepPairing,
                                modifier = Modifier.heightIn(min = 48.dp),
                            ) {
                                Text(stringResource(R.string.memo_setup_keep_pairing_exit))
                            }
                        }
                    } else {
                        Text(
                            text = tr(
                                "Connect later in Settings, under Connect.",
                                "稍后可在设置的连接页面连接手机。",
                            ),
                            color = secondaryInk,
                            fontSize = if (wide) 20.sp else 18.sp,
                            lineHeight = 28.sp,
                            textAlign = TextAlign.End,
                        )
                        // When the narrow width cannot fit both buttons side by side, they wrap
                        // onto a new line, still right-aligned, with 6dp between lines.
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Button(onClick = onContinue) {
                                Text(stringResource(R.string.memo_setup_keep_pairing_connect))
                            }
                            TextButton(onClick = onKeepPairing) {
                                Text(stringResource(R.string.memo_setup_keep_pairing_exit))
                            }
                        }
                    }
                } else {
                    // When not skipping, the footer holds only this action, which calls onSkip.
                    TextButton(
                        onClick = onSkip,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        Text(stringResource(R.string.memo_setup_skip))
                    }
                }
            }
        }
    }
}
