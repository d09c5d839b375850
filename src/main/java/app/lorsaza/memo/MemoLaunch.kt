/*
 * Draws an animated launch splash over the app's content and tracks whether system animations are
 * switched off. MemoLaunch always composes the content underneath, but hides its semantics and
 * blocks touch and back input until the MemoStartupState's finished flag is set. A LaunchedEffect
 * moves a frame-driven progress value from 0 to 1. The start time is stored in the state, so a
 * recomposed launch resumes instead of restarting. drawMemoLaunch turns that progress into layered
 * shapes, each timed by its own phase window. The ribbon curve and its shading bands are built
 * once at file level.
 */
package app.lorsaza.memo

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Defaults to false when nothing provides a value, so the animated launch runs unless a caller
 * supplies true.
 */
val LocalMemoReducedMotion: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

private val launchPaper = Color(0xFFF5F7FC)
private val launchBlue = Color(0xFF265BFF)

/**
 * Returns true only when the global animator duration scale is exactly 0. A missing setting reads
 * as 1, meaning motion is on. The value lives in state that a main-looper content observer
 * refreshes, so changing the setting recomposes callers.
 */
@Composable
fun rememberMemoReducedMotion(): Boolean {
    val context = androidx.compose.ui.platform.LocalContext.current.applicationContext
    val resolver = context.contentResolver
    fun sample() = Settings.Global.getFloat(
        resolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f
    ) == 0f
    // Keyed on the application context, so the setting is sampled again only if that context
    // changes.
    val state = remember(context) { mutableStateOf(sample()) }
    DisposableEffect(context) {
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) { state.value = sample() }
        }
        // A failed registration is caught rather than thrown, and the value then stays at its
        // first sample. The flag stops onDispose from unregistering an observer that was never
        // registered.
        val observing = runCatching {
            resolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                false,
                observer
            )
        }.isSuccess
        onDispose { if (observing) resolver.unregisterContentObserver(observer) }
    }
    return state.value
}

/**
 * Content receives the finished flag, so it can tell whether the splash still covers it. When
 * display is true, the launch lasts longer and the mark is larger, and the painter is told the
 * layout is not compact.
 */
@Composable
fun MemoLaunch(
    state: MemoStartupState,
    display: Boolean,
    content: @Composable (Boolean) -> Unit,
) {
    val reducedMotion = LocalMemoReducedMotion.current
    val resources = LocalContext.current.resources
    // Any failure while loading the bitmap becomes null, which forces the static splash below.
    val markImage = remember(resources) {
        runCatching { ImageBitmap.imageResource(resources, R.drawable.memo_boot_mark) }.getOrNull()
    }
    // Without motion or without the mark bitmap, only a static splash is shown.
    val staticLaunch = reducedMotion || markImage == null
    Box(Modifier.fillMaxSize()) {
        // While the launch runs, the content's semantics are cleared, so accessibility services
        // cannot reach content hidden behind the splash.
        Box(if (state.finished) Modifier.fillMaxSize() else Modifier.fillMaxSize().clearAndSetSemantics {}) {
            content(state.finished)
        }
        if (!state.finished) {
            // An empty handler consumes back presses until the launch ends.
            BackHandler {}
            // Remembered per state object, so a new state starts again from zero.
            val progress = remember(state) { mutableFloatStateOf(0f) }
            LaunchedEffect(state, reducedMotion, staticLaunch) {
                // If motion is turned off part-way through an animated launch, the splash ends at
                // once instead of switching to the static form.
                if (reducedMotion && state.startedWithMotion) {
                    state.finished = true
                    return@LaunchedEffect
                }
                // Durations are in nanoseconds: 0.15 s for static, 4 s for display, 2.5 s
                // otherwise.
                val duration = when {
                    staticLaunch -> 150_000_000L
                    display -> 4_000_000_000L
                    else -> 2_500_000_000L
                }
                // Only the first run reads a frame time and records it, together with whether
                // motion was used. Later runs reuse it, so progress continues from the original
                // start. For example, a start at 1.0e9 ns, a duration of 2.5e9 and a frame at
                // 2.25e9 give a progress of 0.5.
                val started = state.startedAtNanos ?: withFrameNanos { it }.also {
                    state.startedAtNanos = it
                    state.startedWithMotion = !staticLaunch
                }
                while (progress.floatValue < 1f) {
                    withFrameNanos { now ->
                        progress.floatValue =
                            ((now - started).toDouble() / duration).coerceIn(0.0, 1.0).toFloat()
                    }
                }
                state.finished = true
            }
            // Swallows every pointer event so the content below stays untouchable during the launch.
            val overlay = Modifier.matchParentSize().pointerInput(Unit) {
                // Consuming on the Initial pass marks each change as consumed before other
                // handlers see it. The loop runs until the pointerInput is cancelled when the
                // overlay leaves composition.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent(PointerEventPass.Initial).changes.forEach { change ->
                            change.consume()
                        }
                    }
                }
            }
            // The static splash shows the bitmap on paper, or MemoMark when the bitmap failed to
            // load.
            if (staticLaunch) {
                Box(overlay.background(launchPaper), contentAlignment = Alignment.Center) {
                    if (markImage != null) {
                        Image(markImage, null, Modifier.size(if (display) 114.dp else 90.dp))
                    } else {
                        MemoMark(Modifier.size(if (display) 82.dp else 64.dp))
                    }
                }
            } else {
                // staticLaunch being false means the bitmap is non-null here. The canvas redraws
                // each time progress changes.
                Canvas(overlay) {
                    drawMemoLaunch(progress.floatValue, !display, markImage)
                }
            }
        }
    }
}

/**
 * Maps progress into its window as a value from 0 to 1, clamped at both ends. For example,
 * progress 0.7 in the window 0.49 to 1 gives about 0.41.
 */
private fun phase(progress: Float, start: Float, end: Float) =
    ((progress - start) / (end - start)).coerceIn(0f, 1f)

/**
 * Smoothstep, 3v² − 2v³, which eases in and out. For example, v = 0.25 gives 0.15625 and v = 0.5
 * gives 0.5.
 */
private fun smooth(progress: Float, start: Float, end: Float): Float {
    val value = phase(progress, start, end)
    return value * value * (3f - 2f * value)
}

/**
 * Draws nothing at full progress or on a zero-sized canvas. The layers are painted in order:
 * paper, edge shadow, ribbon, then mark, so each later layer covers the earlier ones.
 */
private fun DrawScope.drawMemoLaunch(progress: Float, compactHorizontal: Boolean, markImage: ImageBitmap) {
    if (progress >= 1f) return
    val width = size.width
    val height = size.height
    val scale = size.minDimension
    if (scale <= 0f) return
    // The top of the slanted edge moves from 1.02 to −0.62 of the width, and the bottom sits 0.61
    // of the width further right. At the start, the paper covers the whole screen. At the end, the
    // bottom lies at −0.01 of the width, off screen.
    val wipe = lerp(1.02f, -0.62f, smooth(progress, 0.49f, 1f))
    val left = wipe * width
    val right = left + 0.61f * width

    // Everything left of the slanted edge is paper, so content is revealed from the right as the
    // edge moves left.
    drawPath(Path().apply {
        moveTo(-width, 0f)
        lineTo(left, 0f)
        lineTo(right, height)
        lineTo(-width, height)
        close()
    }, launchPaper)

    // The shadow fades in between 0.49 and 0.64 and fades out between 0.90 and 1.
    val shadowAlpha = smooth(progress, 0.49f, 0.64f) * (1f - smooth(progress, 0.90f, 1f))
    if (shadowAlpha > 0f) {
        val edgeWidth = scale * (if (compactHorizontal) 0.32f else 0.27f)
        drawPath(Path().apply {
            moveTo(left + 1f, 0f)
            lineTo(right + 1f, height)
            // The return side takes 49 samples, inset to the left by 0.31 to 0.90 of edgeWidth,
            // plus a sine bulge. At mid-height (u = 0.5) the inset is 0.715 of edgeWidth.
            for (step in 48 downTo 0) {
                val u = step / 48f
                val wave = sin(u * PI.toFloat()) * 0.11f
                val inset = (0.31f + u * 0.59f + wave) * edgeWidth
                lineTo(lerp(left, right, u) - inset, u * height)
            }
            close()
        }, Brush.linearGradient(
            colorStops = arrayOf(
                0f to Color(0xFF1744D5),
                0.35f to launchBlue,
                0.70f to Color(0xFF4675FF),
                0.83f to Color(0xFF3B69FF),
                1f to Color(0xFF1A4BE5)
            ),
            start = Offset(left - 0.55f * edgeWidth, height * 0.48f),
            end = Offset(right - 0.15f * edgeWidth, height * 0.42f)
        ), alpha = shadowAlpha)
    }

    // The ribbon fades out between 0.29 and 0.41.
    val ribbonAlpha = 1f - smooth(progress, 0.29f, 0.41f)
    val centerY = height * if (compactHorizontal) 0.485f else 0.5f
    if (ribbonAlpha > 0f) {
        // target blends each point from a diagonal sweep, which starts left of the screen near the
        // bottom, to the curve scaled around the centre.
        val target = smooth(progress, 0.02f, 0.40f)
        val ribbonScale = scale * if (compactHorizontal) 0.285f else 0.32f
        val waveBoost = sin(target * PI.toFloat())
        val centerLine = LaunchRibbonCurve.mapIndexed { index, source ->
            val u = index / LaunchRibbonCurve.lastIndex.toFloat()
            // The extra sway peaks when target is 0.5 and vanishes at 0 and 1, so it appears only
            // mid-flight.
            val residualWave = waveBoost * sin(u * 3f * PI.toFloat()) * ribbonScale * 0.20f
            Offset(
                lerp(width * (-0.32f + 1.53f * u), width * 0.5f + source.x * ribbonScale + residualWave, target),
                lerp(height * (1.05f - 0.38f * u - 0.075f * sin(u * PI.toFloat())), centerY + (source.y + 0.12f) * ribbonScale, target)
            )
        }
        // The ribbon's width shrinks linearly toward 0.038 of the shorter side.
        val ribbonWidth = scale * lerp(if (compactHorizontal) 0.12f else 0.145f, 0.038f, phase(progress, 0f, 0.41f))
        // Tangents come from neighbouring points, taken one-sided at the ends. Rotating a tangent
        // by 90° gives the normal. Clamping its length to at least 1 avoids dividing by zero when
        // neighbours coincide.
        val normals = centerLine.indices.map { index ->
            val before = centerLine[(index - 1).coerceAtLeast(0)]
            val after = centerLine[(index + 1).coerceAtMost(centerLine.lastIndex)]
            val tangent = after - before
            val length = tangent.getDistance().coerceAtLeast(1f)
            Offset(-tangent.y, tangent.x) * (ribbonWidth / length)
        }
        satinBands.forEach { band ->
            drawPath(Path().apply {
                centerLine.forEachIndexed { index, point ->
                    val value = point + normals[index] * band.first
                    if (index == 0) moveTo(value.x, value.y) else lineTo(value.x, value.y)
                }
                for (index in centerLine.indices.reversed()) {
                    val point = centerLine[index]
                    // The extra 0.008 makes adjacent strips overlap, hiding hairline seams.
                    val value = point + normals[index] * (band.second + 0.008f)
                    lineTo(value.x, value.y)
                }
                close()
            }, band.third, alpha = ribbonAlpha)
        }
    }

    // The mark fades in between 0.24 and 0.41 and fades out from 0.54, ending at 0.75 when compact
    // or 0.71 otherwise.
    val markAlpha = smooth(progress, 0.24f, 0.41f) * (1f - smooth(progress, 0.54f, if (compactHorizontal) 0.75f else 0.71f))
    // The mark is the last layer, so returning early skips only its work.
    if (markAlpha <= 0f) return
    val mark = smooth(progress, 0.51f, 0.84f)
    val blue = smooth(progress, 0.48f, 0.75f)
    // The centre slides toward the top-left when compact, or toward the left middle otherwise.
    val center = Offset(
        lerp(width * 0.5f, width * if (compactHorizontal) 0.056f else 0.29f, mark),
        lerp(centerY, height * if (compactHorizontal) 0.089f else 0.47f, mark)
    )
    // The height is rounded to whole pixels, with a minimum of 1. The width keeps the bitmap's
    // aspect ratio, so a 200×100 bitmap at a height of 50 gets a width of 100.
    val markHeight = (scale * (if (compactHorizontal) 0.338f else 0.365f) * lerp(1f, if (compactHorizontal) 0.13f else 0.30f, mark)).roundToInt().coerceAtLeast(1)
    val markWidth = (markImage.width * markHeight.toFloat() / markImage.height).roundToInt().coerceAtLeast(1)
    val markLeft = (center.x - markWidth / 2f).roundToInt()
    val markTop = (center.y - markHeight / 2f).roundToInt()
    // The tilt eases from −5.16 degrees to level.
    val angle = lerp(-5.16f, 0f, smooth(progress, 0.24f, 0.51f))
    rotate(angle, pivot = center) {
        val canvas = drawContext.canvas
        // The gradient below is clipped to the mark's pixels through SrcIn inside this layer.
        canvas.saveLayer(
            Rect(markLeft.toFloat(), markTop.toFloat(), (markLeft + markWidth).toFloat(), (markTop + markHeight).toFloat()),
            Paint().apply { alpha = markAlpha }
        )
        // The image's alpha becomes the mask. SrcIn keeps the gradient only where the image is
        // opaque, and the layer paint's alpha applies markAlpha to the result.
        drawImage(markImage, dstOffset = IntOffset(markLeft, markTop), dstSize = IntSize(markWidth, markHeight))
        drawRect(
            brush = Brush.linearGradient(
                colorStops = arrayOf(
                    0f to lerp(Color(0xFF4D78FF), launchBlue, blue),
                    0.38f to lerp(Color(0xFF3065FF), launchBlue, blue),
                    0.72f to lerp(Color(0xFF1C52F7), launchBlue, blue),
                    1f to lerp(Color(0xFF1039CB), launchBlue, blue)
                ),
                start = Offset(markLeft.toFloat(), markTop + markHeight * lerp(0.18f, 0.45f, blue)),
                end = Offset(markLeft + markWidth * 0.5f, (markTop + markHeight).toFloat())
            ),
            topLeft = Offset(markLeft.toFloat(), markTop.toFloat()),
            size = Size(markWidth.toFloat(), markHeight.toFloat()),
            blendMode = BlendMode.SrcIn
        )
        // Composites the layer. It must pair with the saveLayer above.
        canvas.restore()
    }
}

/**
 * An unclamped float interpolation, used wherever the arguments are Floats. Colours go through the
 * imported Compose lerp.
 */
private fun lerp(start: Float, end: Float, progress: Float) = start + (end - start) * progress

// Cubic Bézier segments, each sampled at 20 steps, plus the final end point.
private val LaunchRibbonCurve = listOf(
    listOf(Offset(-0.32f, 0.40f), Offset(-0.19f, 0.34f), Offset(0.17f, 0.23f), Offset(0.28f, 0.18f)),
    listOf(Offset(0.28f, 0.18f), Offset(0.42f, 0.12f), Offset(0.39f, 0.02f), Offset(0.25f, -0.03f)),
    listOf(Offset(0.25f, -0.03f), Offset(0.10f, -0.08f), Offset(-0.18f, -0.18f), Offset(-0.28f, -0.22f)),
    listOf(Offset(-0.28f, -0.22f), Offset(-0.39f, -0.27f), Offset(-0.37f, -0.37f), Offset(-0.25f, -0.42f)),
    listOf(Offset(-0.25f, -0.42f), Offset(-0.12f, -0.48f), Offset(0.10f, -0.56f), Offset(0.32f, -0.65f))
).flatMap { segment ->
    buildList(20) {
        // Samples t = 0, 0.05, …, 0.95. Each segment's t = 1 equals the next segment's start, so
        // only the last end point is appended, giving 101 points in all.
        repeat(20) { index ->
            val local = index / 20f
            // The cubic Bernstein form, with weights (1−t)³, 3(1−t)²t, 3(1−t)t² and t³.
            fun bezier(a: Float, b: Float, c: Float, d: Float): Float {
                val inverse = 1f - local
                return inverse * inverse * inverse * a +
                    3f * inverse * inverse * local * b +
                    3f * inverse * local * local * c +
                    local * local * local * d
            }
            add(Offset(
                bezier(segment[0].x, segment[1].x, segment[2].x, segment[3].x),
                bezier(segment[0].y, segment[1].y, segment[2].y, segment[3].y)
            ))
        }
    }
}.plus(Offset(0.32f, -0.65f))

/**
 * Seven offset and colour stops form six neighbouring pairs, and each pair splits into four
 * strips, giving 24 strips. Offsets are interpolated across each strip, and its colour is
 * interpolated only at the strip's start. For example, the first pair gives strips −1 to −0.98,
 * −0.98 to −0.96, and so on.
 */
private val satinBands = listOf(
    -1.00f to Color(0xFF345EEF),
    -0.92f to Color(0xFF527EFF),
    -0.70f to Color(0xFF3E6AFF),
    -0.08f to launchBlue,
    0.48f to Color(0xFF164BF0),
    0.84f to Color(0xFF1241DB),
    1.00f to Color(0xFF113BC6)
).zipWithNext().flatMap { (a, b) ->
    List(4) { substep ->
        val start = substep / 4f
        // Each triple holds the strip's start offset, its end offset and its colour, measured in
        // multiples of the ribbon's half-width along the normal.
        Triple(lerp(a.first, b.first, start), lerp(a.first, b.first, (substep + 1) / 4f), lerp(a.second, b.second, start))
    }
}
