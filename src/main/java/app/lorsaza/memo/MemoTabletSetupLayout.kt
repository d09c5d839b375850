/*
 * Lays out the tablet setup screens. memoSetupArtFrame takes a per-scene crop of square artwork
 * 508 units wide and computes the canvas size and offset that make that crop fill a box, less a
 * 10-unit margin on each side. MemoTabletSetupArt uses that frame in a custom measure policy to
 * size and place GuideArt, clipping whatever spills over. MemoTabletSetupHeader puts a language or
 * back control next to the brand, and memoTabletWideSetup decides when the wide layout applies.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

internal fun memoSetupArtFrame(scene: String, width: Float, height: Float): MemoSetupArtFrame {
    // The crop holds left, top, right and bottom in artwork units. Unknown scenes use the whole
    // 508 by 508 square.
    val crop = when (scene) {
        "tablet-welcome" -> floatArrayOf(46f, 119f, 475f, 442f)
        "tablet-room" -> floatArrayOf(0f, 28f, 488f, 463f)
        "tablet-zone" -> floatArrayOf(37f, 60f, 468f, 432f)
        "tablet-wifi" -> floatArrayOf(65f, 126f, 451f, 434f)
        "tablet-password" -> floatArrayOf(55f, 143f, 478f, 436f)
        else -> floatArrayOf(0f, 0f, 508f, 508f)
    }
    val cropWidth = crop[2] - crop[0]
    val cropHeight = crop[3] - crop[1]
    // Scale picks the tighter axis, so the whole crop fits inside the box less 20 units.
    // maxOf(..., 1f) keeps the scale positive when a side is 20 or less.
    val scale = minOf(maxOf(width - 20f, 1f) / cropWidth, maxOf(height - 20f, 1f) / cropHeight)
    // Example for "tablet-room" in a 508 by 455 box: the crop is 488 by 435 and the scale is 1.
    // That gives a canvas of 508, x = (508-488)/2 - 0 = 10 and y = (455-435)/2 - 28 = -18.
    return MemoSetupArtFrame(
        508f * scale,
        (width - cropWidth * scale) / 2f - crop[0] * scale,
        (height - cropHeight * scale) / 2f - crop[1] * scale,
    )
}

@Composable
internal fun MemoTabletSetupArt(scene: String, modifier: Modifier) {
    // Keyed on scene, so the policy is rebuilt only when the scene, and with it the crop, changes.
    val policy = remember(scene) {
        MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            val height = constraints.maxHeight
            val frame = memoSetupArtFrame(scene, width.toFloat(), height.toFloat())
            // At least 1, so the fixed constraint stays valid when the box is tiny.
            val canvasSize = frame.canvas.roundToInt().coerceAtLeast(1)
            // single() requires exactly one child, which is the GuideArt given as content.
            val placeable = measurables.single().measure(Constraints.fixed(canvasSize, canvasSize))
            layout(width, height) {
                placeable.place(
                    frame.x.roundToInt(),
                    frame.y.roundToInt(),
                )
            }
        }
    }
    // The canvas can be larger than the box and can have negative offsets, so clipToBounds hides
    // the art outside the crop.
    Layout(
        content = { GuideArt(scene, Modifier.fillMaxSize()) },
        modifier = modifier.clipToBounds(),
        measurePolicy = policy,
    )
}

@Composable
internal fun MemoTabletSetupHeader(
    first: Boolean,
    embedded: Boolean,
    language: () -> Unit,
    back: () -> Unit,
) {
    // On the first screen the button switches language and shows the current language's
    // abbreviation. On later screens it calls back.
    val control = @Composable {
        TextButton(
            onClick = if (first) language else back,
            modifier = Modifier.heightIn(min = 56.dp),
        ) {
            if (first) {
                Icon(
                    painter = painterResource(R.drawable.memo_globe),
                    contentDescription = tr("Language", "语言"),
                    modifier = Modifier.size(24.dp),
                )
                Spacer(Modifier.width(9.dp))
                Text(
                    MemoLanguage.resolve(MemoLanguage.tag).abbreviation,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                Icon(
                    painter = painterResource(R.drawable.memo_tablet_back),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(7.dp))
                Text(tr("Back", "返回"), fontSize = 18.sp)
            }
        }
    }
    // When embedded, the brand takes the row width left after the control, with its text centered.
    // Otherwise the brand is centered on the full 64dp bar and the control sits over its start
    // edge.
    if (embedded) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            control()
            MemoTabletBrand(
                Modifier.weight(1f).padding(start = 10.dp),
                centered = true,
            )
        }
    } else {
        Box(Modifier.fillMaxWidth().height(64.dp)) {
            Box(Modifier.align(Alignment.CenterStart)) { control() }
            MemoTabletBrand(
                Modifier.align(Alignment.Center),
                compact = true,
            )
        }
    }
}

/**
 * The wide layout needs a landscape area of at least 1000 by 620 and a font scale no above 1.35,
 * so larger text falls back to the narrow layout.
 */
internal fun memoTabletWideSetup(width: Float, height: Float, fontScale: Float) =
    width >= 1000f && height >= 620f && width > height && fontScale <= 1.35f
