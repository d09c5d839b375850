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
                        totalMemoryBytes = memoryInfo.totalMem,
                        memoryClassMb = activityManager.memoryClass,
                        lowRamDevice = activityManager.isLowRamDevice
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
