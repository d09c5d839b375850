/*
 * Blurs a bitmap by shrinking it so its longest side is at most 144 pixels, then running three
 * row-then-column box-blur passes over its packed pixels, and returns a new opaque ARGB_8888
 * bitmap at that reduced size. The radius comes from how far the processed image is enlarged to
 * cover the view, so the blur keeps a roughly fixed size on screen.
 */
package app.lorsaza.memo

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceIn

/**
 * Content blur using three iterated separable box-blur passes.
 */
internal object MemoBackdropBlur {
    /** Longest side the input is downscaled to before blurring. */
    private const val PROCESS_MAX_SIDE = 144

    /** Blur radius on screen, converted to a radius in processed pixels. */
    private const val DETAIL_BREAK_RADIUS_DP = 28f

    suspend fun transform(
        input: Bitmap,
        viewWidth: Float,
        viewHeight: Float,
    ): Bitmap {
        val maxSide = max(input.width, input.height)
        val source =
            if (maxSide > PROCESS_MAX_SIDE) {
                // Sizes are computed in Long so the multiply cannot overflow; e.g. a 1080x1920
                // input has maxSide 1920 and becomes 81x144.
                Bitmap.createScaledBitmap(
                    input,
                    (input.width.toLong() * PROCESS_MAX_SIDE / maxSide.toLong()).toInt().coerceAtLeast(1),
                    (input.height.toLong() * PROCESS_MAX_SIDE / maxSide.toLong()).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                input
            }
        val width = source.width
        val height = source.height
        val pixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)
        // Only the scaled copy is recycled once its pixels are read; the caller's input bitmap is
        // left untouched.
        if (source !== input) source.recycle()

        val scratch = IntArray(pixels.size)
        // The larger axis ratio is the scale that covers the view. An 81x144 image in a 1080x1920
        // view gives 13.33, so the radius is round(28 / 13.33 - 0.5) = round(1.6) = 2.
        val displayScale =
            maxOf(viewWidth / width, viewHeight / height)
                .coerceAtLeast(0.01f)
        val radius =
            (DETAIL_BREAK_RADIUS_DP / displayScale - 0.5f).roundToInt().coerceIn(1, 48)

        // Row pass then column pass, iterated three times.
        repeat(3) {
            memoBackdropBoxPass(
                source = pixels,
                target = scratch,
                width = width,
                height = height,
                radius = radius,
                horizontal = true,
            )
            memoBackdropBoxPass(
                source = scratch,
                target = pixels,
                width = width,
                height = height,
                radius = radius,
                horizontal = false,
            )
        }

        // The column pass writes back into pixels, so after the last iteration that array holds
        // the result.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}

/**
 * Runs one box-blur pass along every row (horizontal) or every column. For each pixel it writes to
 * target the per-channel average of the 2*radius+1 neighbours, clamping out-of-range neighbours to
 * the line's edge pixel. Each line starts with a window sum over -radius..radius. At each position
 * it writes that average as a fully opaque pixel, then slides the window by subtracting the
 * outgoing sample and adding the incoming one, so the cost per line grows with its length, not
 * with the radius. Source and target must be distinct arrays of width*height, and source alpha is
 * discarded. Cancellation is checked once per line.
 */
suspend fun memoBackdropBoxPass(
        source: IntArray,
        target: IntArray,
        width: Int,
        height: Int,
        radius: Int,
        horizontal: Boolean,
    ) {
        require(width > 0 && height > 0 && radius >= 0 && source.size == width * height && target.size == source.size && source !== target)
        val kernel = radius * 2 + 1
        val lineCount = if (horizontal) height else width
        val lineLength = if (horizontal) width else height

        for (line in 0 until lineCount) {
            // Cooperative cancellation check once per line.
            coroutineContext.ensureActive()

            val lineOffset = if (horizontal) line * width else line
            val stride = if (horizontal) 1 else width
            var red = 0
            var green = 0
            var blue = 0

            for (sample in -radius..radius) {
                val pixel = source[lineOffset + sample.coerceIn(0, lineLength - 1) * stride]
                red += (pixel ushr 16) and 0xff
                green += (pixel ushr 8) and 0xff
                blue += pixel and 0xff
            }

            for (position in 0 until lineLength) {
                // Output is always fully opaque.
                target[lineOffset + position * stride] =
                    0xff000000.toInt() or
                        ((red / kernel) shl 16) or
                        ((green / kernel) shl 8) or
                        (blue / kernel)

                if (position + 1 < lineLength) {
                    val outgoing = (position - radius).coerceIn(0, lineLength - 1)
                    val incoming = (position + radius + 1).coerceIn(0, lineLength - 1)
                    val outgoingPixel = source[lineOffset + outgoing * stride]
                    val incomingPixel = source[lineOffset + incoming * stride]
                    red += ((incomingPixel ushr 16) and 0xff) - ((outgoingPixel ushr 16) and 0xff)
                    green += ((incomingPixel ushr 8) and 0xff) - ((outgoingPixel ushr 8) and 0xff)
                    blue += (incomingPixel and 0xff) - (outgoingPixel and 0xff)
                }
            }
        }
    }
