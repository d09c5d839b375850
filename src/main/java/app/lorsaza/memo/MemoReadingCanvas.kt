/*
 * Shows a memo note full screen for reading: its photo, the author heading, the body text split
 * into pages, a pager and an acknowledge footer. When there is no note it shows standby art next
 * to or above a message block instead. Otherwise a single subcomposed measure pass does the layout
 * in order. It measures the footer first, because the footer's height fixes the reserved bottom
 * band. It then sizes the photo, fits the body font, splits the text into pages and picks the page
 * that holds readingOffset. Last, it fits the author heading into the room left above the text.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.unit.Density
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.min

@Composable
internal fun MemoReadingCanvas(
    note: MemoNote?,
    sizeIndex: Int,
    ink: Color,
    confirmed: Boolean,
    onAcknowledge: (() -> Unit)?,
    priorityBottom: Float,
    image: File?,
    author: String,
    priorityTop: Float,
    readingOffset: Int,
    chromeBottom: Float,
    onPage: (Int) -> Unit,
    onConnect: (() -> Unit)?
) {
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
    ) {
        // Wide means at least as wide as tall and at least 600dp across. It picks side-by-side
        // layouts and the larger font ranges; for example, 800x600dp is wide and 500x400dp is not.
        val wide = maxWidth >= maxHeight && maxWidth >= 600.dp
        // Width in dp as a plain Float; every size below that scales with the screen is derived
        // from it.
        val w = maxWidth.value
        val topPad = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding().value
        val bottomPad = WindowInsets.safeDrawing.asPaddingValues().calculateBottomPadding().value
        // Important notes get a larger heading gap. At w=400 an important note gets 13.6, raised
        // to 24; any other note gets 7.2, raised to 9.
        val headingGap = if (note?.important == true) (w * 0.034f).coerceIn(24f, 44f) else (w * 0.018f).coerceIn(9f, 24f)
        val importantBodyGap = (w * 0.025f).coerceIn(18f, 32f)
        // Text-only notes get wider margins that have no upper clamp. At w=1000 that is 60 against
        // 35 for other note types.
        val sideGutter = if (note?.type == "text") (w * 0.060f).coerceAtLeast(24f) else (w * 0.035f).coerceIn(11f, 50f)
        // Size index 3 passes 2.5 as the scale for the photo extent.
        val sizeScale = if (sizeIndex == 3) 2.5f else 1f
        // With no note, the art and the message split the space equally, in a row when wide and in
        // a column otherwise, and none of the reading layout runs.
        if (note == null) {
            val body = messageBlock(w, onConnect)
            if (wide) {
                Row(
                    Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    GuideArt(kind = "standby", modifier = Modifier.weight(1f).fillMaxHeight(), large = true)
                    body(Modifier.weight(1f).fillMaxHeight())
                }
            } else {
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    GuideArt(kind = "standby", modifier = Modifier.weight(1f).fillMaxWidth(), large = true)
                    body(Modifier.weight(1f).fillMaxWidth())
                }
            }
            return@BoxWithConstraints
        }

        val textMeasurer = rememberTextMeasurer()
        // Indexes 0 and 1 are fixed sizes; index 3 and every other index scale with width within
        // clamps. Example: index 2, not wide, w=500 gives 45, which is inside 30..55, so 45sp.
        val baseSize = when {
            sizeIndex == 0 -> 24f
            sizeIndex == 1 -> 32f
            sizeIndex == 3 -> if (wide) (w * 0.084f).coerceIn(38f, 108f) else (w * 0.110f).coerceIn(38f, 65f)
            else -> if (wide) (w * 0.062f).coerceIn(30f, 83f) else (w * 0.090f).coerceIn(30f, 55f)
        }
        // Line height is 1.18 times the font size, and font padding is turned off so measured
        // heights follow the line height.
        val textStyle = TextStyle(
            color = ink,
            fontSize = baseSize.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif,
            textAlign = TextAlign.Center,
            lineHeight = (baseSize * 1.18f).sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        )
        // The acknowledge action exists only when the note asks for confirmation, has not yet been
        // confirmed, and a callback was given.
        val canAcknowledge = note.askConfirmation && !confirmed && onAcknowledge != null

        // The photo, author, text and footer depend on each other's measured
        // sizes, so one subcompose layout measures and places them together.
        val content = remember<SubcomposeMeasureScope.(Constraints) -> MeasureResult>(
            note, wide, textMeasurer, textStyle, baseSize, bottomPad, priorityBottom,
            w, ink, canAcknowledge, onAcknowledge, sizeScale, sideGutter,
            headingGap, topPad, priorityTop, image, importantBodyGap,
            author, readingOffset, chromeBottom, onPage
        ) {
            // Every value the lambda reads is a remember key, so a change to any of them builds a
            // new measure policy. The label lets the image branch return its own layout.
            reading@{ constraints ->
            val availW = constraints.maxWidth
            val availH = constraints.maxHeight
            // Notes of any type other than text and image get a photo panel beside or above the
            // text; image notes measure their photo across the whole canvas instead.
            val hasPhoto = note.type != "text" && note.type != "image"
            val stackedMedia = hasPhoto && !wide
            // Height of one line at the requested style, taken from sample glyphs; it is never
            // below 1.
            val lineHeight = textMeasurer.measure("Hg", textStyle).size.height.coerceAtLeast(1)
            // Same style capped at 24sp, so the line height given to the fixed-height calculation
            // stops growing with large fonts.
            val metricsStyle = textStyle.copy(
                fontSize = min(baseSize, 24f).sp,
                lineHeight = (min(baseSize, 24f) * 1.18f).sp
            )
            val layoutLineHeight = textMeasurer.measure("Hg", metricsStyle).size.height.coerceAtLeast(1)
            // A narrow panel is detected when priorityBottom exceeds the header bottom (at least
            // 24dp) plus 1dp; in that case the pager and footer are not placed. Example: bottomPad
            // 24 gives 48, so priorityBottom 60 > 49 means narrow.
            val headerBottom = 72.dp - bottomPad.dp
            val measuredNarrowPanel = priorityBottom.dp > headerBottom.coerceAtLeast(24.dp) + 1.dp
            // The footer keeps a side band of footerMaxW plus 16dp on each edge. At density 2 with
            // availW 1200: footerMaxW = min(300, 360) = 300, so the footer's max width is 1200 −
            // 332×2 = 536.
            val footerMaxW = (constraints.maxWidth / 4).coerceAtMost(180.dp.roundToPx())
            val footer = subcompose(MemoReadingLayer.FOOTER) {
                footerBlock(w, note, ink, canAcknowledge, measuredNarrowPanel, onAcknowledge, this@reading, constraints.maxHeight)
            }.single().measure(Constraints(maxWidth = (availW - (footerMaxW + (16.dp.roundToPx())) * 2).coerceAtLeast(1)))
            val edge = 72.dp.roundToPx()
            val bottomMargin = maxOf(24.dp, bottomPad.dp).roundToPx()
            val buttonOffset = memoReadingFooterOffset(
                height = availH,
                normal = edge,
                minimum = bottomMargin,
                footer = footer.height,
                line = lineHeight,
                gap = 8.dp.roundToPx()
            )
            // Bottom band that the text must keep clear of: the footer offset, an 8dp gap, and the
            // footer itself.
            val blockedBottom = buttonOffset + 8.dp.roundToPx() + footer.height
            val rawPhotoLimit = if (hasPhoto) {
                memoReadingPhotoExtent(if (wide) availW else availH, sizeScale)
            } else {
                0
            }
            // Half a line, rounded up. minTextHeight doubles it together with the blocked band so
            // the text stays centered. Example: lineHeight 57 and blockedBottom 200 give
            // (29+200)×2 = 458.
            val halfLineHeight = (lineHeight + 1) / 2
            val minTextHeight = (halfLineHeight + blockedBottom) * 2
            // A stacked photo leaves minTextHeight below it, but the 15% floor is applied after
            // that cap, so the photo wins when height is tight. Example: availH 600 and raw 400
            // give 142, which is above the floor of 90. The last cap keeps textH at least 1.
            val photoLimit = if (stackedMedia) {
                rawPhotoLimit
                    .coerceAtMost(availH - minTextHeight)
                    .coerceAtLeast((availH * 0.15f).toInt())
                    .coerceAtMost(availH - 1)
            } else {
                rawPhotoLimit
            }
            // A photo beside the text takes width only when wide, and a photo above it takes
            // height only when stacked; otherwise the text gets the whole canvas.
            val photoW = if (hasPhoto && wide) photoLimit else 0
            val photoH = if (stackedMedia) photoLimit else 0
            val textW = availW - photoW
            val textH = availH - photoH
            // The gutter shrinks on very narrow canvases, and readable never drops below 1px.
            val gutter = min(sideGutter.dp.roundToPx(), (textW - 1) / 2)
            val readable = (textW - gutter * 2).coerceAtLeast(1)
            val noteGap = headingGap.dp.roundToPx()
            // Text notes have no photo. Every other type fills its fixed slot, which is the whole
            // canvas for image notes.
            val photo = if (note.type != "text") {
                subcompose(MemoReadingLayer.PHOTO) { photoBlock(image, note) }.single().measure(
                    Constraints.fixed(
                        if (hasPhoto && wide) photoLimit else availW,
                        if (stackedMedia) photoLimit else availH
                    )
                )
            } else {
                null
            }
            // The author block spans the full width on image notes and the
            // readable column otherwise.
            val authorMeasured = subcompose(MemoReadingLayer.AUTHOR) {
                authorBlock(note, importantBodyGap, w, author, ink)
            }.single().measure(
                Constraints(
                    maxWidth = if (note.type == "image") {
                        (availW - (w * 0.018f).coerceIn(12f, 22f).dp.roundToPx() * 2).coerceAtLeast(1)
                    } else {
                        readable
                    }
                )
            )
            // Image notes return here, so no body text or pager is measured for them.
            if (note.type == "image") {
                // Image notes: the photo fills the canvas and the title sits
                // below the top inset.
                val topSafe = topPad.dp.roundToPx()
                // Example: w=1000 gives 80dp, inside 70..96. It is kept unless priorityTop is
                // larger, and the top inset is then added on top of it.
                val desiredTop = maxOf((w * 0.080f).coerceIn(70f, 96f).dp.roundToPx(), priorityTop.dp.roundToPx())
                val titleTop = topSafe + desiredTop
                return@reading layout(availW, availH) {
                    photo?.placeRelative(0, 0)
                    authorMeasured.placeRelative(
                        (availW - authorMeasured.width) / 2,
                        titleTop
                    )
                    if (canAcknowledge && !measuredNarrowPanel) {
                        footer.placeRelative(
                            (availW - footer.width) / 2,
                            availH - buttonOffset - footer.height
                        )
                    }
                }
            }
            // Split the height left over by the fixed parts evenly above and
            // below the text.
            val fixedH = memoReadingFixedHeight(
                textH,
                blockedBottom,
                lineHeight,
                layoutLineHeight
            )
            // Equal top and bottom reserves center the reading box. For example, textH 1500 and
            // fixedH 900 reserve 300 on each side; readingBounds.height is the height budget and
            // readingBounds.left is the text's x offset.
            val readingBounds = memoCenteredReadingBounds(
                width = textW,
                height = textH,
                horizontal = gutter,
                top = (textH - fixedH) / 2,
                bottom = (textH - fixedH) / 2
            )
            // Fit the font size to the available height.
            val bodySize = memoReadingFittedSize(
                requested = baseSize,
                frameHeight = readingBounds.height,
                line = lineHeight
            )
            var bodyStyle = textStyle.copy(fontSize = bodySize.sp, lineHeight = (bodySize * 1.18f).sp)
            // The line ends of this layout at the readable width define the page breaks, and the
            // line bottoms set how many lines fit.
            var body = textMeasurer.measure(note.text, bodyStyle, constraints = Constraints(maxWidth = readable))
            val visibleLines = memoReadingLineCapacity(
                lineBottoms = List(body.lineCount) { body.getLineBottom(it) },
                available = readingBounds.height
            )
            val lineEnds = List(body.lineCount) { body.getLineEnd(it) }
            var lines = visibleLines
            var pages = memoReadingPages(note.text, lineEnds, lines)
            // Pages are located through readingOffset rather than a page number, so the reader
            // stays on the text they were reading when line counts change.
            var currentPageIndex = memoReadingPageForOffset(pages, readingOffset)
            // Drop one line per page until the current page really fits.
            while (
                lines > 1 &&
                textMeasurer.measure(
                    pages[currentPageIndex].trimEnd('\n', '\r'),
                    bodyStyle,
                    constraints = Constraints(maxWidth = readable)
                ).size.height > readingBounds.height
            ) {
                // Each step re-splits the whole text and finds the page holding the offset again;
                // it stops at one line even if that line is still too tall.
                lines -= 1
                pages = memoReadingPages(note.text, lineEnds, lines)
                currentPageIndex = memoReadingPageForOffset(pages, readingOffset)
            }

            // Measured at a fixed width, so its width always equals readable and readingBounds.left
            // centers it.
            val textPlaceable = subcompose(MemoReadingLayer.BODY) {
                textBlock(pages, currentPageIndex, bodyStyle)
            }.single().measure(Constraints.fixedWidth(readable))
            val textTop = memoCenteredTextTop(
                regionTop = photoH,
                regionHeight = textH,
                textHeight = textPlaceable.height
            )
            // The heading must start below both the photo and the chrome band measured from the
            // top.
            val obstructedTop = chromeBottom.dp.roundToPx()
            // If the author block and its gap don't fit above the text, shrink
            // the gap first and then scale the author block down.
            var authorH = authorMeasured.height
            var headingScale = 1f
            val availableHeadingTop = maxOf(photoH, obstructedTop)
            val gapRoomBeforeText = (textTop - availableHeadingTop).coerceAtLeast(0)
            var gap = noteGap
            if (authorH + gap > gapRoomBeforeText) {
                val minimumGap = 4.dp.roundToPx()
                // Example at density 2 with authorH 100 and gap 40. If the room is 110, the gap
                // becomes 10 and the scale stays 1. If the room is 60, the gap drops to the 8px
                // minimum and the scale becomes 52/100.
                gap = min(gap, (gapRoomBeforeText - authorH).coerceAtLeast(minimumGap))
                val authorRoom = (gapRoomBeforeText - gap).coerceAtLeast(0)
                headingScale = (authorRoom.toFloat() / authorH.coerceAtLeast(1)).coerceIn(0f, 1f)
                authorH = (authorH * headingScale).toInt()
            }
            // Uses the scaled height, so the shrunk heading still ends one gap above the text.
            val authorTop = textTop - gap - authorH
            // Each page-button area is half of the width left beside the footer, minus 16dp, but
            // never under 48dp.
            val pageButtonW = ((availW - footer.width) / 2 - 16.dp.roundToPx()).coerceAtLeast(48.dp.roundToPx())
            val pageLabel = String.format(
                tr("%s of %s", "第 %s 页，共 %s 页"),
                currentPageIndex + 1,
                pages.size
            )
            // The reserve block is measured only for its height and is never placed. When it is
            // taller than the slot between the text and the footer line, the real pager is told to
            // wrap.
            val pageReserve = if (pages.size > 1) {
                subcompose(MemoReadingLayer.PAGER_RESERVE) {
                    reservePagerBlock(pageLabel, ink)
                }.single().measure(Constraints.fixedWidth(pageButtonW))
            } else {
                null
            }
            val pageBottom = availH - buttonOffset
            val pageSlot = (pageBottom - textTop - textPlaceable.height - 8.dp.roundToPx()).coerceAtLeast(0)
            val wrapPageButtons = pageReserve != null && pageReserve.height > pageSlot
            val pageEdge = 8.dp.roundToPx()
            val pager = if (pages.size > 1) {
                subcompose(MemoReadingLayer.PAGER) {
                    pagerBlock(pageLabel, currentPageIndex, pages, ink, wrapPageButtons, onPage)
                }.single().measure(Constraints.fixedWidth(pageButtonW))
            } else {
                null
            }
            // The pager's bottom sits on the same line as the bottom of the footer.
            val pageTop = pageBottom - (pager?.height ?: 0)
            layout(availW, availH) {
                photo?.placeRelative(0, 0)
                textPlaceable.placeRelative(
                    photoW + readingBounds.left,
                    textTop
                )
                // The layer scales from the top center, so the heading's top stays at authorTop
                // and it shrinks toward its middle.
                authorMeasured.placeRelativeWithLayer(
                    photoW + (textW - authorMeasured.width) / 2,
                    authorTop
                ) {
                    scaleX = headingScale
                    scaleY = headingScale
                    transformOrigin = TransformOrigin(0.5f, 0f)
                }
                // The pager sits 8dp from the left edge and is hidden in narrow-panel mode, just
                // like the footer.
                if (!measuredNarrowPanel && pager != null) {
                    pager.placeRelative(
                        pageEdge,
                        pageTop
                    )
                }
                if (canAcknowledge && !measuredNarrowPanel) {
                    footer.placeRelative(
                        (availW - footer.width) / 2,
                        availH - buttonOffset - footer.height
                    )
                }
            }
            }
        }
        SubcomposeLayout(Modifier.fillMaxSize(), content)
    }
}

private enum class MemoReadingLayer { FOOTER, PHOTO, AUTHOR, BODY, PAGER_RESERVE, PAGER }

private fun messageBlock(w: Float, onConnect: (() -> Unit)?): @Composable (Modifier) -> Unit = { MemoReadingMessageContent(w, onConnect)(it) }

// One node always, so the footer measures even when there is nothing to acknowledge.
@Composable
private fun footerBlock(w: Float, note: MemoNote, ink: Color, canAcknowledge: Boolean, narrow: Boolean, onAcknowledge: (() -> Unit)?, density: Density, maxHeight: Int) {
    Box {
        if (canAcknowledge && onAcknowledge != null) {
            MemoReadingAcknowledgement(w, note.type == "image", ink, onAcknowledge = onAcknowledge, compact = narrow || with(density) { maxHeight.toDp() } < 480.dp)
        }
    }
}

@Composable
private fun photoBlock(image: File?, note: MemoNote) = MemoReadingPhotoContent(image, note)()

@Composable
private fun authorBlock(note: MemoNote, gap: Float, w: Float, author: String, ink: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(gap.dp)) {
        if (note.important) MemoImportantMark(w)
        MemoReadingAuthor(author.takeIf { it.isNotBlank() }, ink, note.type == "image", w)
    }
}

@Composable
private fun textBlock(pages: List<String>, page: Int, style: TextStyle) =
    MemoReadingTextContent(Ref.ObjectRef<List<String>>().apply { element = pages }, Ref.IntRef().apply { element = page }, style)()

@Composable
private fun reservePagerBlock(counter: String, ink: Color) = MemoReadingReservePagerContent(counter, ink)()

@Composable
private fun pagerBlock(counter: String, page: Int, pages: List<String>, ink: Color, compact: Boolean, onPage: (Int) -> Unit) =
    MemoReadingPagerContent(counter, Ref.IntRef().apply { element = page }, Ref.ObjectRef<List<String>>().apply { element = pages }, ink, compact, onPage)()
