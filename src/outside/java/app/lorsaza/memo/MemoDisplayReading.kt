/*
 * The other version of the reading canvas (a page ticker and photo grid); MemoDisplayReading.kt in the
 * build holds the rest of this file.
 */
package app.lorsaza.memo
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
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

@Composable
fun MemoReadingCanvas(
    note: MemoNote?,
    file: File?,
    page: Int,
    pageCount: Int,
    onPage: (Int) -> Unit,
    compact: Boolean,
    onPrevious: (() -> Unit)?,
    onNext: (() -> Unit)?,
    reservedEnd: Dp = 72.dp,
    reservedTop: Dp = 0.dp,
    reservedBottom: Dp = 0.dp,
) {
    // Known appearance names pick the paper directly. Otherwise a dark theme gives night, no note
    // gives plain paper, and any other note gets the default paper.
    val paperColor = when (note?.appearance) {
        "default" -> memoDefaultPaper
        "cream" -> memoCreamPaper
        "white" -> Paper
        "black" -> memoBlackPaper
        else -> when {
            note?.theme == "dark" -> Night
            note == null -> Paper
            else -> memoDefaultPaper
        }
    }
    // Light ink is used on night paper and on the black appearance, and dark ink on everything
    // else.
    val inkColor = if (paperColor == Night || note?.appearance == "black") {
        Paper
    } else {
        Ink
    }
    // A blank or whitespace-only name becomes null, so the author line falls back to its generic
    // text and shows no initials.
    val authorName = note?.authorName?.trim()?.takeIf { it.isNotEmpty() }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(paperColor),
    ) {
        val canvasWidth = maxWidth
        val edgePadding = if (compact) 16.dp else 28.dp
        // The top padding clears reservedTop plus a small margin and is never less than the edge
        // padding. The bottom padding follows the same rule.
        val topPadding = maxOf(reservedTop + if (compact) 12.dp else 20.dp, edgePadding)
        // Keeps content clear of the strip reserved at the end edge, with 8dp to spare.
        val tickerPadding = reservedEnd + 8.dp
        val bottomPadding = maxOf(
            reservedBottom + if (compact) 12.dp else 20.dp,
            edgePadding,
        )
        val controlsHeight = if (compact) 76.dp else 54.dp
        val headerHeight = if (compact) 136.dp else 72.dp
        val photoHeight = if (compact) 220.dp else 260.dp
        // The image area gets whatever height is left after the reserved edges, header, photo and
        // controls. It never drops below 120dp, even on short screens.
        val imageAvailableHeight = (
            maxHeight - reservedTop - reservedBottom -
                headerHeight - photoHeight - controlsHeight
            ).coerceAtLeast(120.dp)
        Box(Modifier.fillMaxSize()) {
            // Everything except the pager is drawn only when a note is present.
            note?.let {
                ReadingPhotoGrid(
                    note = it,
                    file = file,
                    inkColor = inkColor,
                    compact = compact,
                    availableWidth = canvasWidth -
                        edgePadding - tickerPadding,
                    availableHeight = imageAvailableHeight,
                    topPadding = topPadding,
                    bottomPadding = bottomPadding,
                )
                MemoReadingAuthor(
                    author = authorName,
                    foreground = inkColor,
                    chip = compact,
                    canvasWidth = canvasWidth.value,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(
                            start = edgePadding,
                            end = tickerPadding,
                            top = topPadding,
                        ),
                )
                if (it.important) {
                    Box(
                        Modifier
                            .align(Alignment.TopCenter)
                            .padding(
                                horizontal = edgePadding + 20.dp,
                                vertical = if (compact) 10.dp else 18.dp,
                            ),
                    ) {
                        MemoImportantMark(canvasWidth = canvasWidth.value)
                    }
                }
                // The side ticker appears only when there is more than one page.
                if (pageCount > 1) {
                    Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(
                                end = edgePadding,
                                bottom = bottomPadding,
                            )
                            .widthIn(min = 44.dp),
                        Alignment.Center,
                    ) {
                        MemoProtoPageTicker(
                            page = page,
                            count = pageCount,
                            foreground = inkColor,
                            enabled = true,
                            railHeight = imageAvailableHeight.coerceAtLeast(120.dp),
                            onPage = onPage,
                        )
                    }
                }
            }
            // The counter shows a one-based page number, so page 0 of 3 reads as 1 of 3.
            if (note != null && pageCount > 1) {
                val counter = stringResource(
                    R.string.memo_page_of,
                    page + 1,
                    pageCount,
                )
                // The stacked icon-button pager is used on compact layouts and whenever the image
                // area is shorter than 210dp.
                val visibleAccessibilityRail = compact || imageAvailableHeight < 210.dp
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            start = if (compact) 12.dp else 16.dp,
                            end = if (compact) 12.dp else 16.dp,
                            top = reservedTop,
                            bottom = reservedBottom + if (compact) 8.dp else 10.dp,
                        ),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    MemoReadingPager(
                        counter = counter,
                        previous = page > 0,
                        next = page + 1 < pageCount,
                        onPrevious = onPrevious ?: {},
                        onNext = onNext ?: {},
                        foreground = inkColor,
                        compact = visibleAccessibilityRail,
                    )
                }
            }
        }
    }
}

