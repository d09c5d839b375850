/*
 * Splits a memo body into reading pages and draws the reading screen around them. The plain
 * functions do the integer layout arithmetic: cutting the body at measured line ends, centring
 * bounds, counting how many lines fit, sharing space between photo and text, placing the footer
 * and shrinking the font, and mapping a character offset back to a page. The caller measures the
 * text, builds pages with memoReadingPages, and passes the page index and count into
 * MemoReadingCanvas. MemoReadingCanvas picks paper and ink colours from the note and draws the
 * photo grid, author line, important mark, page ticker and pager, all in the same ink colour. Page
 * changes are reported through onPage, onPrevious and onNext. memoReadingPageForOffset maps a
 * character offset in the same page strings back to a page index.
 */
package app.lorsaza.memo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.Locale

/**
 * Each page ends at the last line end in its group of linesPerPage. For example, a body of length
 * 10 with lineEnds [3, 6, 9] and two lines per page chunks to [3, 6] and [9], giving body[0,6) and
 * body[6,9), and the tail body[9,10) is then joined onto the second page. lineEnds must rise and
 * stay within body.length, or substring throws.
 */
fun memoReadingPages(
    body: String,
    lineEnds: List<Int>,
    linesPerPage: Int,
): List<String> {
    // With no body or no measured lines there is nothing to cut, so the whole body is one page.
    if (body.isEmpty() || lineEnds.isEmpty()) return listOf(body)
    val pages = mutableListOf<String>()
    // chunked throws on a size below 1, so zero or negative values become one line per page.
    val chunkSize = linesPerPage.coerceAtLeast(1)
    var start = 0
    lineEnds.chunked(chunkSize).forEach { page ->
        val end = page.last()
        pages += body.substring(start, end)
        start = end
    }
    // The last line end reached the end of the body, so there is no tail to attach.
    if (start == body.length) return pages
    // Text after the last measured line end is appended to the final page.
    val last = pages.last() + body.substring(start)
    return pages.dropLast(1) + last
}

/**
 * The same inset is used on both sides of each axis, so the text area stays centred. For example,
 * width 100, height 50, horizontal 60, top 10 and bottom 30 give side 49 (capped at 99/2) and
 * vertical 24 (max 30, capped at 49/2). The result is bounds 49..51 by 24..26.
 */
fun memoCenteredReadingBounds(
    width: Int,
    height: Int,
    horizontal: Int,
    top: Int,
    bottom: Int,
): MemoReadingBounds {
    // Positive sizes keep the clamp ceilings at zero or above. Otherwise require throws
    // IllegalArgumentException.
    require(width > 0 && height > 0)
    val side = horizontal.coerceIn(0, (width - 1) / 2)
    // The larger of top and bottom is used for both edges, so an asymmetric inset still leaves the
    // region centred. The cap always leaves at least one row between the two edges.
    val vertical = maxOf(top, bottom, 0).coerceAtMost((height - 1) / 2)
    return MemoReadingBounds(
        left = side,
        top = vertical,
        right = width - side,
        bottom = height - vertical,
    )
}

/**
 * Counts the leading lines whose bottoms fit, stopping at the first one that does not, so
 * lineBottoms must rise. For example, [20, 40, 60] with 45 available gives 2. The floor of 1 means
 * a page always holds at least one line, even when the first line overflows.
 */
fun memoReadingLineCapacity(
    lineBottoms: List<Float>,
    available: Int,
): Int = lineBottoms.takeWhile { it <= available }.size.coerceAtLeast(1)

/**
 * Integer division rounds toward zero. For example, top 10, height 100 and text 31 give 10 + 34 =
 * 44. Text taller than the region gives a top above regionTop.
 */
fun memoCenteredTextTop(
    regionTop: Int,
    regionHeight: Int,
    textHeight: Int,
): Int = regionTop + (regionHeight - textHeight) / 2

/**
 * The total is shared as textWeight parts of text to one part of photo, and the photo gets one
 * share. For example, 300 with weight 2 gives 100. The clamp leaves at least one unit for each
 * side, which is why total must exceed 1.
 */
fun memoReadingPhotoExtent(
    total: Int,
    textWeight: Float,
): Int {
    require(total > 1)
    require(textWeight > 0f)
    return (
        total / (textWeight + 1f)
    ).toInt().coerceIn(1, total - 1)
}

fun memoReadingFooterOffset(
    height: Int,
    normal: Int,
    minimum: Int,
    footer: Int,
    line: Int,
    gap: Int,
): Int {
    val centeredSpace = (height - line) / 2
    return minOf(normal, centeredSpace - footer - gap)
        .coerceAtLeast(minimum)
}

fun memoReadingFixedHeight(
    regionHeight: Int,
    footerReserve: Int,
    line: Int,
    minimumLine: Int,
): Int =
    maxOf(
        (regionHeight * 0.28f).toInt(),
        line,
    )
        .coerceAtMost(
            (regionHeight - footerReserve * 2).coerceAtLeast(minimumLine),
        )
        .coerceIn(1, regionHeight)

fun memoReadingFittedSize(
    requested: Float,
    frameHeight: Int,
    line: Int,
): Float =
    (
        frameHeight * requested /
            line.coerceAtLeast(1)
    ).coerceIn(
        minOf(requested, 24f),
        requested,
    )

@Composable
internal fun MemoReadingAcknowledgement(
    canvasWidth: Float,
    needsBackdrop: Boolean,
    ink: Color,
    modifier: Modifier = Modifier,
    onAcknowledge: () -> Unit,
    compact: Boolean = false,
) {
    val density = LocalDensity.current
    // Compact layouts ignore the system font scale.
    CompositionLocalProvider(
        LocalDensity provides if (compact) Density(density.density, 1f) else density,
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (needsBackdrop) Paper.copy(alpha = 0.96f) else Color.Transparent,
            modifier = modifier,
        ) {
            MemoReadingAcknowledgementContent(
                compact = compact,
                foreground = ink,
                backdrop = needsBackdrop,
                canvasWidth = canvasWidth,
                onAcknowledge = onAcknowledge,
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MemoReadingPager(
    counter: String,
    previous: Boolean,
    next: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
    foreground: Color = Ink,
    compact: Boolean = false,
) {
    // The compact mode shows two square icon buttons in a column, and the other mode shows
    // labelled buttons around a visible counter.
    if (compact) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // true comes first, so the previous button sits above the next button. Both use the
            // same drawable, turned 180 degrees for next.
            listOf(true, false).forEach { backward ->
                FilledIconButton(
                    onClick = if (backward) onPrevious else onNext,
                    enabled = if (backward) previous else next,
                    modifier = Modifier.size(48.dp).semantics {
                        // The page counter is folded into each button's description because this
                        // mode shows no counter text. The icon's own description is null so the
                        // label is not read twice.
                        val label = if (backward) tr("Previous page", "上一页") else tr("Next page", "下一页")
                        contentDescription = "$label, $counter"
                    },
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = Paper, contentColor = Ink),
                ) {
                    Icon(
                        painterResource(R.drawable.memo_proto_back),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp).rotate(if (backward) 0f else 180f),
                    )
                }
            }
        }
    } else {
        // FlowRow lets the counter and buttons wrap onto more rows when the width is too narrow
        // for one row.
        FlowRow(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        ) {
            Button(onClick = onPrevious, enabled = previous, colors = readingPagingColors()) {
                Icon(painterResource(R.drawable.memo_proto_back), null, Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.memo_previous_page))
            }
            Text(counter, color = foreground, fontSize = 13.sp, modifier = Modifier.align(Alignment.CenterVertically))
            Button(onClick = onNext, enabled = next, colors = readingPagingColors()) {
                Text(stringResource(R.string.memo_next_page))
                Spacer(Modifier.width(4.dp))
                Icon(painterResource(R.drawable.memo_proto_back), null, Modifier.size(18.dp).rotate(180f))
            }
        }
    }
}

@Composable
internal fun MemoImportantMark(canvasWidth: Float) {
    // The icon and text scale with canvas width within fixed bounds. For example, a width of 1000
    // gives a 21 icon, 19sp text and a 23.75sp line height.
    Surface(
        shape = CircleShape,
        color = Color(0xFFFFEDCB),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Star,
                contentDescription = null,
                modifier = Modifier
                    .size((canvasWidth * 0.021f).coerceIn(18f, 26f).dp),
                tint = Color(0xFFE2A018),
            )
            Text(
                text = tr("Important Memo", "重要 Memo"),
                color = Color(0xFF8C500A),
                fontSize = (canvasWidth * 0.019f)
                    .coerceIn(14f, 24f)
                    .sp,
                fontWeight = FontWeight.Medium,
                lineHeight = ((canvasWidth * 0.019f).coerceIn(14f, 24f) * 1.25f).sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f, fill = false),
            )
        }
    }
}

/**
 * Disabled buttons switch to a grey container and secondary ink, so an unavailable direction
 * stands out.
 */
@Composable
private fun readingPagingColors(): ButtonColors =
    ButtonDefaults.buttonColors(
        containerColor = Paper,
        contentColor = Ink,
        disabledContainerColor = Color(0xFFDADEE4),
        disabledContentColor = SecondaryInk,
    )

@Composable
internal fun MemoReadingAuthor(
    author: String?,
    foreground: Color,
    chip: Boolean,
    canvasWidth: Float,
    modifier: Modifier = Modifier,
) {
    // Text and avatar sizes scale with canvas width and are clamped to tighter ranges for the
    // chip. For example, chip mode at 800 gives text 13.2 and avatar 20.
    val textSize = (canvasWidth * if (chip) 0.0165f else 0.0205f).coerceIn(
        if (chip) 13f else 14f,
        if (chip) 19f else 25f,
    )
    val avatarSize = (canvasWidth * if (chip) 0.025f else 0.033f).coerceIn(
        if (chip) 20f else 24f,
        if (chip) 30f else 39f,
    )
    // The avatar's dp size is turned into sp through the current density. This keeps the initials
    // within 48% of the circle even under a large font scale, and also within two thirds of the
    // name size.
    val initialsSize = with(LocalDensity.current) {
        minOf(textSize * 0.67f, (avatarSize * 0.48f).dp.toSp().value).sp
    }
    // Takes the first code point of at most two whitespace-separated words, so surrogate-pair
    // characters stay whole, and uppercases it with the root locale. For example, "ada  lovelace"
    // gives "AL". It is recomputed only when author changes.
    val initials = remember(author) {
        (author ?: "")
            .split(Regex("\\s+"))
            .filter(String::isNotEmpty)
            .take(2)
            .joinToString("") { word ->
                String(Character.toChars(word.codePointAt(0)))
                    .uppercase(Locale.ROOT)
            }
    }
    Surface(
        shape = CircleShape,
        color = if (chip) Night else Color.Transparent,
        modifier = modifier,
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = if (chip) 9.dp else 0.dp,
                vertical = 4.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy((canvasWidth * 0.01f).coerceIn(6f, 13f).dp, Alignment.CenterHorizontally),
        ) {
            Text(
                author?.let { "From $it" }
                    ?: "From your family",
                modifier = Modifier.weight(1f, fill = false),
                color = foreground,
                fontSize = textSize.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.sp,
                lineHeight = (textSize * 1.25f).sp,
                textAlign = TextAlign.Center,
            )
            // With no usable words there are no initials, and the avatar circle is left out.
            if (initials.isNotEmpty()) {
                Box(
                    Modifier
                        .size(avatarSize.dp)
                        .background(Color(0xFFC9E0FF), CircleShape)
                        .border(1.dp, BrandBlue, CircleShape)
                        .clearAndSetSemantics {},
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = initials,
                        color = Ink,
                        fontSize = initialsSize,
                        fontWeight = FontWeight.Bold,
                        lineHeight = initialsSize,
                        style = LocalTextStyle.current.copy(
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Adds up page lengths until the running end passes the offset. A negative offset counts as 0, and
 * an offset at or past the total maps to the last page. For example, with pages of length 6 and 4,
 * offset 6 fails 6 < 6 but passes 6 < 10, giving page 1. An offset on a boundary therefore belongs
 * to the later page.
 */
fun memoReadingPageForOffset(
    pages: List<String>,
    offset: Int,
): Int {
    // No pages at all still yields page 0 rather than -1.
    if (pages.isEmpty()) return 0
    var end = 0
    pages.forEachIndexed { index, page ->
        end += page.length
        if (offset.coerceAtLeast(0) < end) return index
    }
    return pages.lastIndex
}

/** A reading region in pixels; height is what lies between top and bottom. */
data class MemoReadingBounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val height: Int get() = bottom - top
}

/** The "Got it" button under a memo that asks for confirmation; it grows with the canvas. */
@Composable
private fun MemoReadingAcknowledgementContent(
    compact: Boolean,
    foreground: Color,
    backdrop: Boolean,
    canvasWidth: Float,
    onAcknowledge: () -> Unit,
) {
    Button(
        onClick = onAcknowledge,
        modifier = Modifier.padding(if (backdrop) 8.dp else 0.dp),
        colors = ButtonDefaults.buttonColors(containerColor = BrandBlue, contentColor = Paper),
    ) {
        Text(
            tr("Got it", "知道了"),
            fontSize = (canvasWidth * if (compact) 0.016f else 0.02f).coerceIn(15f, 24f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
