/*
 * Loads bundled artwork with Coil under a memory budget derived from device memory figures. The
 * budget functions choose a constrained or roomier profile, giving a memory cache size and a
 * decode pixel cap. memoDisplayDecodeSize shrinks the layout size to fit that cap. The composable
 * turns the result into an image request whose placeholder is the cache key of the last successful
 * load.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt

internal fun memoDisplayImageBudget(
    totalRam: Long?,
    memoryClassMb: Int?,
    isLowRam: Boolean
): MemoDisplayImageBudget {
    // A null or non-positive memory class falls back to 64 MB; for example, a 256 MB class gives
    // 268,435,456 bytes.
    val imageMemoryBytes = (memoryClassMb?.takeIf { it > 0 } ?: 64) * 1024L * 1024L
    // Null totalRam never falls in the range, so only the other two tests can select the
    // constrained profile in that case.
    val gpuInstrumented = isLowRam ||
        (totalRam in 1L..MemoDisplayGpuInstrumentationThresholdBytes) ||
        imageMemoryBytes <= 128L * 1024L * 1024L
    val memoryCacheSizeBytes = if (gpuInstrumented) {
        // For example, a 128 MB class gives 128 / 8 = 16 MB, which equals the cap.
        min(16L * 1024L * 1024L, imageMemoryBytes / 8L)
    } else {
        // For example, a 256 MB class gives 256 / 4 = 64 MB, which is capped to 48 MB.
        min(48L * 1024L * 1024L, imageMemoryBytes / 4L)
    }
    // The 2 MB floor keeps tiny classes usable, and the 48 MB ceiling keeps toInt in range.
    return MemoDisplayImageBudget(
        gpuInstrumented,
        memoryCacheSizeBytes.coerceAtLeast(2L * 1024L * 1024L).toInt(),
        if (gpuInstrumented) 1_500_000L else 8_500_000L,
        if (gpuInstrumented) 1 else 2
    )
}

internal fun memoDisplayMeasuredImageBudget(
    totalRam: Long?,
    memoryClassMb: Int?,
    isLowRam: Boolean
): MemoDisplayImageBudget {
    // Missing or non-positive total RAM discards the other inputs and uses the defaults: a 64 MB
    // class, which is at most 128 MB, so the profile is constrained with an 8 MB cache.
    return if (totalRam != null && totalRam > 0L) {
        memoDisplayImageBudget(totalRam, memoryClassMb, isLowRam)
    } else {
        memoDisplayImageBudget(
            totalRam = null,
            memoryClassMb = null,
            isLowRam = false
        )
    }
}


internal fun memoDisplayDecodeSize(
    width: Int,
    height: Int,
    budget: MemoDisplayImageBudget
): Pair<Int, Int> {
    // Throws IllegalArgumentException on zero or negative sides.
    require(width > 0 && height > 0)
    val pixels = width.toLong() * height.toLong()
    if (pixels <= budget.maxDecodePixels) return width to height
    // Both sides are scaled by the square root so the area fits the cap and the aspect ratio is
    // kept. For example, 2000x1500 with a 1,500,000 cap gives a ratio of about 0.7071, which
    // yields 1414x1060.
    val ratio = sqrt(budget.maxDecodePixels.toDouble() / pixels.toDouble())
    return floor(width * ratio).toInt().coerceAtLeast(1) to
        floor(height * ratio).toInt().coerceAtLeast(1)
}


@Composable
internal fun MemoDisplayArtwork(
    approvedName: String,
    modifier: Modifier,
    crop: Boolean
) {
    val context = LocalContext.current
    val loader = remember(context) { MemoDisplayImages.loader(context) }
    val budget = remember(context) { MemoDisplayImages.budget(context) }
    // Keyed on the name, so new artwork starts with no placeholder.
    val readyKey = remember(approvedName) { mutableStateOf<MemoryCache.Key?>(null) }
    BoxWithConstraints(modifier = modifier.clipToBounds()) {
        val displayMetrics = context.resources.displayMetrics
        // Unbounded constraints fall back to the screen size.
        val width = constraints.maxWidth.takeIf { it != Int.MAX_VALUE }?.coerceAtLeast(1)
            ?: displayMetrics.widthPixels
        val height = constraints.maxHeight.takeIf { it != Int.MAX_VALUE }?.coerceAtLeast(1)
            ?: displayMetrics.heightPixels
        val decodeSize = memoDisplayDecodeSize(
            width = width,
            height = height,
            budget = budget
        )
        val previousKey = readyKey.value
        // The request is rebuilt whenever any of these inputs changes, including the recorded
        // cache key.
        val request = remember(context, approvedName, decodeSize, crop, previousKey) {
            ImageRequest.Builder(context)
                .data("file:///android_asset/$approvedName.${memoArtworkExtension(approvedName)}")
                .size(decodeSize.first, decodeSize.second)
                .scale(if (crop) Scale.FILL else Scale.FIT)
                .precision(Precision.INEXACT)
                // Keep the previous image visible until the replacement is decoded.
                .placeholderMemoryCacheKey(readyKey.value)
                .crossfade(false)
                .build()
        }
        AsyncImage(
            model = request,
            imageLoader = loader,
            contentDescription = null,
            contentScale = if (crop) ContentScale.Crop else ContentScale.Fit,
            modifier = Modifier.matchParentSize(),
            // Remember the loaded image's cache key as the placeholder for the next request.
            onSuccess = { state ->
                readyKey.value = state.result.memoryCacheKey
            }
        )
    }
}

/**
 * Total RAM of 1280 MB or less selects the constrained profile.
 */
private const val MemoDisplayGpuInstrumentationThresholdBytes = 1280L * 1024L * 1024L
