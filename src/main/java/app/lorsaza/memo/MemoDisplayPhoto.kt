/*
 * Shows a stored photo file sized to the space it is given, decoding it through a shared image
 * loader at a size worked out from the viewport and a budget. In crop mode the image fills the box
 * and is cropped; otherwise the whole image is fitted over a blurred, darkened copy of itself that
 * fills the letterboxed area. The memory-cache key of each successful decode is kept, so the next
 * request for the same file, such as one made after a resize, can show the earlier result as its
 * placeholder. The blur runs off the main thread and only after a successful load.
 */
package app.lorsaza.memo

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun MemoDisplayPhoto(
    file: File,
    description: String,
    modifier: Modifier,
    crop: Boolean = false,
) {
    val context = LocalContext.current
    val loader = remember(context) { MemoDisplayImages.loader(context) }
    val budget = remember(context) { MemoDisplayImages.budget(context) }
    // Reset to null when the file changes, so a decode of an earlier photo is never offered as the
    // placeholder for a different file.
    var readyKey by remember(file) { mutableStateOf<MemoryCache.Key?>(null) }
    BoxWithConstraints(modifier.clipToBounds()) {
        val metrics = context.resources.displayMetrics
        // Unbounded constraints report Int.MAX_VALUE, so a scrolling parent falls back to the
        // screen size. A zero maximum becomes 1, so the decode size is never worked out from an
        // empty viewport.
        val viewportWidth = constraints.maxWidth.takeIf { it != Int.MAX_VALUE }
            ?.coerceAtLeast(1) ?: metrics.widthPixels
        val viewportHeight = constraints.maxHeight.takeIf { it != Int.MAX_VALUE }
            ?.coerceAtLeast(1) ?: metrics.heightPixels
        val decodeSize = memoDisplayDecodeSize(
            width = viewportWidth,
            height = viewportHeight,
            budget = budget,
        )
        val previous = readyKey
        // previous is one of the keys, so the request is rebuilt after each successful decode and
        // then carries that decode's cache key as its placeholder.
        val request = remember(context, file, decodeSize, crop, previous) {
            ImageRequest.Builder(context)
                .data(file)
                .size(decodeSize.first, decodeSize.second)
                .scale(if (crop) Scale.FILL else Scale.FIT)
                .precision(Precision.INEXACT)
                .placeholderMemoryCacheKey(readyKey)
                .allowHardware(false)
                .crossfade(false)
                .build()
        }
        if (crop) {
            AsyncImage(
                model = request,
                contentDescription = description,
                imageLoader = loader,
                modifier = Modifier.matchParentSize(),
                onSuccess = { success ->
                    readyKey = success.result.memoryCacheKey
                },
                alignment = BiasAlignment(0.1f, 0f),
                contentScale = ContentScale.Crop,
            )
            return@BoxWithConstraints
        }

        var backdropSrc by remember(file) { mutableStateOf<Bitmap?>(null) }
        val viewportWidthDp = maxWidth.value
        val viewportHeightDp = maxHeight.value
        // key(file) drops the produced state when the file changes, so an old photo's blur is
        // never shown behind a new one. The state starts as null, so no backdrop is drawn until
        // the blur finishes.
        val blurBackdrop by key(file) {
            produceState<ImageBitmap?>(
                initialValue = null,
                backdropSrc,
                viewportWidthDp,
                viewportHeightDp,
            ) {
                // Blur the last decoded bitmap off the main thread once it is known
                val source = backdropSrc ?: return@produceState
                value = withContext(Dispatchers.Default) {
                    MemoBackdropBlur.transform(source, viewportWidthDp, viewportHeightDp).asImageBitmap()
                }
            }
        }
        // A 15% black tint, drawn by SrcAtop only over the backdrop's own pixels, darkens the
        // backdrop so the sharp photo stands out.
        val wash = remember { ColorFilter.tint(Color.Black.copy(alpha = 0.15f), BlendMode.SrcAtop) }

        key(file) {
            Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
                blurBackdrop?.let { snapshot ->
                    Image(
                        bitmap = snapshot,
                        contentDescription = null,
                        modifier = Modifier
                            .matchParentSize()
                            .graphicsLayer {
                                // An 8% enlargement pushes each edge about 4% past the box, where
                                // clipToBounds cuts it off.
                                scaleX = 1.08f
                                scaleY = 1.08f
                            },
                        contentScale = ContentScale.Crop,
                        colorFilter = wash,
                    )
                }
                AsyncImage(
                    model = request,
                    contentDescription = description,
                    imageLoader = loader,
                    modifier = Modifier.matchParentSize(),
                    onSuccess = { success ->
                        readyKey = success.result.memoryCacheKey
                        backdropSrc = (success.result.drawable as? BitmapDrawable)?.bitmap
                    },
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}
