@file:JvmName("MemoBackdropBlurKt")

package app.lorsaza.memo

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceIn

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
