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
