/*
 * Shows the expired state of a pairing guide: a retry icon and a refresh button stacked above a
 * centred hint, all placed into MemoPairingGuideSlots. Text sizes and the visual's height come
 * from MemoPairingGuideMetrics, read from a composition local. A composable ancestor must provide
 * that local before MemoExpiredPairingGuide runs. The colour constants and the dense-vertical flag
 * sit at file level beside it.
 */
package app.lorsaza.memo

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

val MemoDownloadCardColor = Color(0xFFEDF5FE)
val MemoLinkCardColor = Color(0xFFF7F3ED)

/**
 * Defaults to null, so a read outside any provider yields null rather than metrics; being static,
 * changing the provided value recomposes the whole providing subtree.
 */
val LocalMemoPairingGuideMetrics = staticCompositionLocalOf<MemoPairingGuideMetrics?> { null }
private val LocalMemoPairingDenseVertical = staticCompositionLocalOf { false }

@Composable
fun MemoExpiredPairingGuide(enabled: Boolean, refresh: () -> Unit) {
    // checkNotNull throws IllegalStateException when no ancestor provides metrics, so this guide
    // only works inside a provider.
    val guide = checkNotNull(LocalMemoPairingGuideMetrics.current)
    // The Column's height is fixed to guide.qrSide, and SpaceEvenly splits the leftover space into
    // equal gaps around the icon and the button.
    MemoPairingGuideSlots(
        description = tr("This pairing code expired", "此配对码已过期"),
        qr = {
            Column(
                modifier = Modifier
                    .height(guide.qrSide)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceEvenly
            ) {
                // With a null contentDescription, accessibility services skip the icon, and the
                // button text carries the meaning.
                Icon(
                    painterResource(R.drawable.memo_proto_retry),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = BrandBlue
                )
                // refresh runs only while enabled is true, and heightIn keeps the button at least
                // 56dp tall even with a small bodySize.
                Button(
                    onClick = refresh, enabled = enabled,
                    modifier = Modifier.heightIn(min = 56.dp),
                    shape = RoundedCornerShape(16.dp),
                    contentPadding = PaddingValues(horizontal = 26.dp, vertical = 10.dp)
                ) {
                    Text(
                        tr("Refresh code", "刷新配对码"),
                        fontSize = guide.bodySize
                    )
                }
            }
        },
        footer = {
            Text(
                tr("Get a fresh code to enter or scan in Lorsaza Memo.", "获取新配对码，在 Lorsaza Memo 输入或扫描。"),
                color = SecondaryInk,
                fontSize = guide.bodySize,
                lineHeight = guide.bodyLineHeight,
                textAlign = TextAlign.Center
            )
        }
    )
}

/*
 * Builds a centered pairing guide column with three slots: a description text, a caller-supplied
 * QR composable and a caller-supplied footer. All sizes come from an optional metrics value held
 * in a composition local, and fixed defaults apply when none is provided. The description and
 * footer minimum heights grow with the system font scale but never shrink below their base values,
 * so the slots keep a steady height as their content changes.
 */
// Lays out the description, the QR area and the footer of the pairing guide.
@Composable
fun MemoPairingGuideSlots(
    description: String,
    qr: @Composable () -> Unit,
    footer: @Composable ColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    // Null here means no provider is in scope, so every size below falls back to its hard-coded
    // default.
    val metrics = LocalMemoPairingGuideMetrics.current
    val bodyFontSize = metrics?.bodySize ?: 17.sp
    val bodyLineHeight = metrics?.bodyLineHeight ?: 25.sp
    // Because the scale only ever increases the height, the slot is always at least 32dp: a font
    // scale of 1.3 gives 41.6dp, while 0.85 still gives 32dp.
    val descriptionSlotHeight = 32.dp * density.fontScale.coerceAtLeast(1f)
    // Only an explicit denseVertical of true tightens the gap, and null metrics count as not
    // dense.
    val qrToFooterGap = if (metrics?.denseVertical == true) 4.dp else 8.dp
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(qrToFooterGap),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = descriptionSlotHeight),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = description,
                color = SecondaryInk,
                fontSize = bodyFontSize,
                textAlign = TextAlign.Center,
                lineHeight = bodyLineHeight,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = metrics?.qrSide ?: 132.dp),
            contentAlignment = Alignment.Center,
        ) {
            qr()
        }
        // Footer text inherits the same size and line height as the description.
        val textStyle = MaterialTheme.typography.bodyMedium.copy(
            fontSize = bodyFontSize,
            lineHeight = bodyLineHeight,
        )
        ProvideTextStyle(textStyle) {
            // compact is tested before denseVertical, so compact metrics get 92dp even when dense;
            // non-compact metrics get 104dp if dense and 112dp otherwise.
            val footerMinHeight = if (metrics == null || metrics.compact) 92.dp else if (metrics.denseVertical) 104.dp else 112.dp
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = footerMinHeight * density.fontScale.coerceAtLeast(1f)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            ) {
                // Footer children are spaced 4dp apart and centered vertically within the minimum
                // height.
                footer()
            }
        }
    }
}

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
/**
 * When skipping is true, the footer shows a connect-later notice with two buttons; otherwise it
 * shows a single skip action.
 */
@OptIn(ExperimentalLayoutApi::class)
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
                    first = false,
                    embedded = false,
                    language = {},
                    back = onBack,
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
                    color = SecondaryInk,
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
                                color = SecondaryInk,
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
                            color = SecondaryInk,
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

/*
 * Draws a QR code that opens a download page, with the current language tag added as a query
 * parameter, plus captions that point to the two app stores. The QR bitmap is built once per
 * language tag and reused on later recompositions. If a pairing-guide metrics value is supplied
 * through the composition local and compact is off, the image and captions go into the guide's
 * slot layout, sized by those metrics, and the function returns early. Otherwise it builds its own
 * centered column, where compact changes the wording, text style and spacing, and adds a divider.
 */

/**
 * qrSize sets the QR side only in the standalone column; the guide slots size the image from
 * metrics.qrSide instead. showFind has no effect when the guide slots are used.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MemoDownloadCode(
    qrSize: Dp = 156.dp,
    showFind: Boolean = false,
    compact: Boolean = false
) {
    val tag = MemoLanguage.tag
    // Keying remember on tag rebuilds the URL and bitmap only when the language changes. Other
    // recompositions reuse the cached bitmap, so the QR is not encoded again each time.
    val bitmap = remember(tag) {
        // The builder appends the tag as a lang query parameter, so each language gets its own
        // link and QR image.
        val url = Uri.parse("https://nimbus.example/notes/download")
            .buildUpon()
            .appendQueryParameter("lang", tag)
            .build()
            .toString()
        qrBitmap(url).asImageBitmap()
    }
    // This stays null unless a provider higher in the tree sets it, so by default the standalone
    // column is used.
    val metrics = LocalMemoPairingGuideMetrics.current

    // Compact takes priority over the guide: a compact call inside the pairing guide still gets
    // the standalone column.
    if (metrics != null && !compact) {
        // Inside the pairing guide, the QR code and captions go into its slots.
        MemoPairingGuideSlots(
            tr("Scan with your phone camera.", "请用手机相机扫描。"),
            {
                Image(
                    bitmap = bitmap,
                    contentDescription = tr("QR code for the official Nimbus website", "Nimbus 官网二维码"),
                    modifier = Modifier.size(metrics.qrSide)
                )
            },
            {
                Text(tr("Nimbus website", "Nimbus 官网"), color = BrandBlue,
                    fontSize = metrics.bodySize, lineHeight = metrics.bodyLineHeight,
                    fontWeight = FontWeight.SemiBold)
                Text(tr("Or find Nimbus Notes on", "也可在以下平台搜索 Nimbus Notes"),
                    color = SecondaryInk, fontSize = metrics.bodySize,
                    lineHeight = metrics.bodyLineHeight, textAlign = TextAlign.Center)
                Text("Google Play · App Store", fontSize = metrics.bodySize,
                    lineHeight = metrics.bodyLineHeight, fontWeight = FontWeight.SemiBold)
            }
        )
        // Returning here stops the standalone column from also drawing a second QR code under the
        // slots.
        return
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 2.dp)
    ) {
        if (!compact) {
            Text(
                tr("Scan with your phone camera.", "请用手机相机扫描。"),
                color = SecondaryInk,
                textAlign = TextAlign.Center
            )
        }
        Image(
            bitmap = bitmap,
            contentDescription = tr("QR code for the official Nimbus website", "Nimbus 官网二维码"),
            modifier = Modifier.size(qrSize)
        )
        if (compact) {
            Text(
                tr("Scan to open the Nimbus website.", "扫码打开 Nimbus 官网。"),
                color = SecondaryInk,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            // The divider is drawn only in the compact layout, between the scan caption and the
            // store lines.
            HorizontalDivider(color = Color(0xFFD9E5F1))
        } else {
            Text(
                tr("Nimbus website", "Nimbus 官网"),
                color = BrandBlue,
                textAlign = TextAlign.Center
            )
        }
        // The store caption is left out only when showFind is set outside the compact layout.
        if (!showFind || compact) {
            Text(
                tr("Or find Nimbus Notes on", "也可在以下平台搜索 Nimbus Notes"),
                color = SecondaryInk,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The style is picked once and used for both store names, so they always match:
            // bodySmall in compact and bodyMedium otherwise.
            val style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium
            Text("Google Play", fontWeight = FontWeight.SemiBold, style = style)
            Text("App Store", fontWeight = FontWeight.SemiBold, style = style)
        }
    }
}

/*
 * Builds the third step of a pairing guide as a rounded card with the step number, the
 * confirmation copy and a waiting area. The caller's sideBySide flag picks one of two layouts.
 * Both layouts call the single waiting lambda, which passes the optional confirmation slot, the
 * expired flag and the shared metrics to PairingConfirmationWaiting, so the waiting area gets the
 * same inputs in either layout.
 */
// Pairing confirmation card. It lays out the step number, the confirmation copy
// and the waiting content, side by side or stacked.
@Composable
private fun MemoPairingConfirmation(
    expired: Boolean,
    metrics: MemoPairingGuideMetrics,
    sideBySide: Boolean,
    confirmation: @Composable (() -> Unit)? = null
) {
    // The background is a fixed colour literal, not a theme colour, so it does not follow theme
    // changes.
    val confirmationBackground = Color(0xFFEDF5FD)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = confirmationBackground,
        shape = RoundedCornerShape(20.dp)
    ) {
        // Shared by both layouts; shows the waiting state or the given confirmation.
        val waiting: @Composable () -> Unit = {
            PairingConfirmationWaiting(confirmation, expired, metrics)()
        }
        // When true, the number, copy and waiting area share one row. When false, the number and
        // copy sit in a row above a waiting area on its own line.
        if (sideBySide) {
            // heightIn(min = 88.dp) keeps the card at least that tall when the copy and waiting
            // content are short, so the row does not shrink as the content changes.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 88.dp)
                    .padding(horizontal = 24.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The step number is hard-coded to 3 here and again in the stacked branch, so both
                // calls must change together.
                MemoGuideStepNumber(3)
                // weight(1f) gives the copy whatever width is left after the number and the
                // waiting column, so long copy wraps instead of pushing the waiting area out of
                // the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    MemoConnectionConfirmationCopy(metrics)
                }
                // The waiting column is measured before the weighted copy and is capped at 232dp,
                // so wide confirmation content cannot take the copy's space.
                Column(
                    modifier = Modifier.widthIn(max = 232.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    waiting()
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    MemoGuideStepNumber(3)
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        MemoConnectionConfirmationCopy(metrics)
                    }
                }
                // CenterEnd puts the waiting content at the right edge below the copy, matching
                // the end alignment of the side-by-side layout.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    waiting()
                }
            }
        }
    }
}

/*
 * Shows two parts of a pairing guide: a heading with instruction text asking the user to confirm
 * the connection here after pairing on the phone, and a round numbered badge for the guide's
 * steps. Both texts come from tr in English and Chinese.
 */
/**
 * The heading drops from 24sp to 22sp when metrics.compact is set. The body stays at 20sp. Neither
 * Text is wrapped, so the caller's layout arranges them.
 */
@Composable
private fun MemoConnectionConfirmationCopy(metrics: MemoPairingGuideMetrics) {
    Text(
        tr("Confirm on this screen", "在此屏幕确认"),
        color = Ink,
        fontSize = if (metrics.compact) 22.sp else 24.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 32.sp
    )
    Text(
        tr("After pairing on your phone, confirm the connection here.", "在手机上配对后，请在此处确认连接。"),
        color = SecondaryInk,
        fontSize = 20.sp,
        lineHeight = 28.sp
    )
}

@Composable
internal fun MemoGuideStepNumber(number: Int) {
    val density = LocalDensity.current
    // The badge grows with the font scale but never shrinks below 32dp.
    val sizeScale = density.fontScale.coerceAtLeast(1f)
    // For example, a fontScale of 1.3 gives a 41.6dp badge, while 0.85 keeps it at 32dp.
    Box(
        modifier = Modifier
            .size(32.dp * sizeScale)
            .background(BrandBlue, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The 17sp digit already grows with the font scale, so the box grows with it. maxLines
        // keeps multi-digit numbers on one line.
        Text(
            number.toString(),
            color = Paper,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/**
 * Draws one guide step as a rounded card; when a host supplies metrics, its compact setting
 * replaces the compact argument and fixes the card's minimum height and 24dp corners.
 */
@Composable
internal fun PairingGuideCard(
    index: Int,
    title: String,
    modifier: Modifier,
    color: Color,
    compact: Boolean = false,
    content: @Composable () -> Unit
) {
    val metrics = LocalMemoPairingGuideMetrics.current
    // Host metrics win over the argument: metrics.compact false with compact true gives
    // compactCard false.
    val compactCard = metrics?.compact ?: compact
    Surface(
        modifier = modifier.heightIn(
            min = when {
                // A card with no host gets no minimum height, so it wraps its content.
                metrics == null -> 0.dp
                compactCard -> 360.dp
                // Reached only for hosted cards that are not compact, since compactCard is checked
                // first.
                metrics.denseVertical -> 384.dp
                else -> 400.dp
            }
        ),
        shape = RoundedCornerShape(
            if (metrics != null) 24.dp else if (compact) 14.dp else 20.dp
        ),
        color = color
    ) {
        // Passes both the compact argument and the resolved compactCard, which can differ when a
        // host is present.
        PairingGuideCardContent(
            guide = metrics,
            compact = compact,
            content = content,
            step = index,
            small = compactCard,
            title = title
        )
    }
}
