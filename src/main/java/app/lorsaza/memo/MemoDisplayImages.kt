/*
 * Lazily builds one process-wide image budget and one shared Coil image loader, each cached in a
 * volatile field behind double-checked locking on the object. The loader asks for the budget
 * first, then sizes its memory cache and decoder parallelism from it, so the device is measured at
 * most once. Images stay only in memory as ARGB_8888 software bitmaps, with no disk cache.
 * clearMemory empties that cache and does nothing before a loader exists.
 */
package app.lorsaza.memo

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import coil.ImageLoader
import coil.memory.MemoryCache
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt

internal object MemoDisplayImages {
    @Volatile private var detectedBudget: MemoDisplayImageBudget? = null
    @Volatile private var instance: ImageLoader? = null

    fun budget(context: Context): MemoDisplayImageBudget {
        detectedBudget?.let { return it }
        synchronized(this) {
            // The second check inside the lock keeps concurrent first callers from measuring
            // twice.
            detectedBudget?.let { return it }
            // Measure the device once; any failure falls back to the default budget.
            val detected = runCatching {
                val activityManager =
                    context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                // A missing ActivityManager yields null, which selects the default budget below.
                if (activityManager == null) {
                    null
                } else {
                    val memoryInfo = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
                    memoDisplayMeasuredImageBudget(
                        totalRam = memoryInfo.totalMem,
                        memoryClassMb = activityManager.memoryClass,
                        isLowRam = activityManager.isLowRamDevice
                    )
                }
            }.getOrNull() ?: memoDisplayMeasuredImageBudget(null, null, false)
            // The fallback result is cached too, so a failed measurement is never retried.
            detectedBudget = detected
            return detected
        }
    }

    fun loader(context: Context): ImageLoader {
        instance?.let { return it }
        return synchronized(this) {
            // Rechecked under the lock so only one loader and memory cache is ever built.
            instance?.let { return@synchronized it }
            val appContext = context.applicationContext
            val budget = budget(appContext)
            val created = ImageLoader.Builder(appContext)
                .memoryCache {
                    MemoryCache.Builder(appContext)
                        .maxSizeBytes(budget.memoryBytes)
                        .weakReferencesEnabled(false)
                        .build()
                }
                .diskCache(null)
                .crossfade(false)
                .allowHardware(false)
                .allowRgb565(false)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .bitmapFactoryMaxParallelism(budget.decoderParallelism)
                .networkObserverEnabled(false)
                .build()
            instance = created
            created
        }
    }

    fun clearMemory() {
        instance?.memoryCache?.clear()
    }
}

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
    val lowMemory = isLowRam ||
        (totalRam in 1L..MemoDisplayLowMemoryThresholdBytes) ||
        imageMemoryBytes <= 128L * 1024L * 1024L
    val memoryCacheSizeBytes = if (lowMemory) {
        // For example, a 128 MB class gives 128 / 8 = 16 MB, which equals the cap.
        min(16L * 1024L * 1024L, imageMemoryBytes / 8L)
    } else {
        // For example, a 256 MB class gives 256 / 4 = 64 MB, which is capped to 48 MB.
        min(48L * 1024L * 1024L, imageMemoryBytes / 4L)
    }
    // The 2 MB floor keeps tiny classes usable, and the 48 MB ceiling keeps toInt in range.
    return MemoDisplayImageBudget(
        lowMemory,
        memoryCacheSizeBytes.coerceAtLeast(2L * 1024L * 1024L).toInt(),
        if (lowMemory) 1_500_000L else 8_500_000L,
        if (lowMemory) 1 else 2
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

/**
 * Total RAM of 1280 MB or less selects the constrained profile.
 */
private const val MemoDisplayLowMemoryThresholdBytes = 1280L * 1024L * 1024L
