/*
 * Collects device, app, memory, storage, display and network details into a MemoSystemInformation
 * snapshot, refreshes it periodically from Compose, and renders it as label/value rows.
 * readMemoSystemInformation does the blocking reads, and rememberMemoSystemInformation calls it
 * off the main thread every five seconds while the lifecycle is started. The row composables only
 * format a snapshot, which may be null. Each field is nullable, so any single failed probe shows
 * as the "Unavailable" text instead of breaking the screen. The small helpers normalise raw
 * strings and byte counts so that nonsensical values become null before display.
 */
package app.lorsaza.memo

import android.app.ActivityManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.StatFs
import android.text.format.Formatter
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.UUID

/**
 * Trims the value and turns blank, "unknown" or "null" (in any case) into null, so placeholder
 * Build strings display as unavailable.
 */
fun memoSystemValue(value: String?): String? =
    value?.trim()?.takeIf {
        // Case-insensitive comparisons, so "Unknown" and "NULL" are rejected too.
        it.isNotEmpty() && !it.equals("unknown", true) && !it.equals("null", true)
    }

// Accepts only well-formed unicast addresses and rejects known placeholder values.
fun memoHardwareMac(value: String?): String? =
    value?.trim()?.uppercase(Locale.ROOT)?.takeIf { mac ->
        Regex("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}").matches(mac) &&
            (mac.substring(0, 2).toInt(16) and 1) == 0 &&
            mac !in setOf("02:00:00:00:00:00", "00:00:00:00:00:00", "FF:FF:FF:FF:FF:FF")
    }

/**
 * Returns available only when total is positive and available lies within 0..total. For example,
 * total 100 and available 150 gives null, and total 0 always gives null.
 */
fun memoSystemAvailableBytes(total: Long?, available: Long?): Long? =
    available?.takeIf { total != null && total > 0L && it in 0L..total }

/**
 * Uses the same bounds as memoSystemAvailableBytes, then derives used = total - available. For
 * example, total 16 and available 4 gives used 12 of 16.
 */
fun memoStorageUsage(total: Long?, available: Long?): MemoStorageUsage? =
    if (total != null && total > 0L && available != null && available in 0L..total) {
        MemoStorageUsage(total - available, total)
    } else {
        null
    }

/**
 * Every probe is wrapped in runCatching, so a missing service or a thrown exception becomes a null
 * field rather than aborting the whole snapshot. The call blocks on disk and preference I/O, so
 * callers run it off the main thread.
 */
internal fun readMemoSystemInformation(
    context: Context,
    cacheBytes: () -> Long
): MemoSystemInformation {
    val app = context.applicationContext
    val packageInfo = runCatching {
        app.packageManager.getPackageInfo(app.packageName, 0)
    }.getOrNull()
    val activityManager =
        runCatching { app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager }.getOrNull()
    val memory =
        activityManager?.let { manager ->
            runCatching { ActivityManager.MemoryInfo().also { manager.getMemoryInfo(it) } }.getOrNull()
        }
    // The display comes from the passed context, not from the application context used elsewhere.
    val display =
        runCatching {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }.getOrNull()
    // getRealMetrics reports the full physical display size rather than the app window size.
    val metrics =
        display?.let { screen -> runCatching { DisplayMetrics().also(screen::getRealMetrics) }.getOrNull() }
    // Storage figures describe the filesystem holding the app's files directory.
    val storage = runCatching { StatFs(app.filesDir.absolutePath) }.getOrNull()
    val storageTotal = runCatching { storage?.totalBytes?.takeIf { it > 0L } }.getOrNull()
    val storageAvailable =
        runCatching { memoSystemAvailableBytes(storageTotal, storage?.availableBytes) }.getOrNull()
    // A negative size from the caller is treated as unknown.
    val memoCache = runCatching { cacheBytes().takeIf { it >= 0L } }.getOrNull()
    val preferences =
        app.getSharedPreferences("memo_device_info", android.content.Context.MODE_PRIVATE)
    // Reuses the stored ID only if it parses as a UUID. Otherwise it generates a new one and saves
    // it with a synchronous commit. If the commit returns false, takeIf yields null, so an ID that
    // was not persisted is never shown.
    val installationId =
        runCatching {
            preferences.getString("installation_id", null)
                ?.takeIf { value -> value.runCatching { UUID.fromString(value) }.isSuccess }
                ?: UUID.randomUUID().toString().takeIf {
                    preferences.edit().putString("installation_id", it).commit()
                }
        }.getOrNull()
    val wifiMac =
        runCatching {
            @Suppress("DEPRECATION")
            (app.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo?.macAddress
        }.getOrNull()

    return MemoSystemInformation(
        appName =
            runCatching {
                app.packageManager
                    .getApplicationLabel(app.applicationInfo)
                    .toString()
            }.getOrNull(),
        appVersion = packageInfo?.versionName,
        appBuild = packageInfo?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode
            else @Suppress("DEPRECATION") it.versionCode.toLong()
        },
        packageName = app.packageName,
        androidVersion = memoSystemValue(Build.VERSION.RELEASE),
        api = Build.VERSION.SDK_INT,
        model = memoSystemValue(Build.MODEL),
        manufacturer = memoSystemValue(Build.MANUFACTURER),
        firmware = memoSystemValue(Build.DISPLAY),
        hardware = memoSystemValue(Build.HARDWARE),
        abi =
            Build.SUPPORTED_ABIS.mapNotNull(::memoSystemValue).distinct().joinToString(", ")
                .takeIf(String::isNotBlank),
        cores = Runtime.getRuntime().availableProcessors().takeIf { it > 0 },
        totalRam = memory?.totalMem?.takeIf { it > 0L },
        availableRam = memoSystemAvailableBytes(memory?.totalMem, memory?.availMem),
        storageTotal = storageTotal,
        storageAvailable = storageAvailable,
        memoCache = memoCache,
        installationId = installationId,
        wifiMac = wifiMac?.let(::memoHardwareMac),
        screenWidth = metrics?.widthPixels?.takeIf { it > 0 },
        screenHeight = metrics?.heightPixels?.takeIf { it > 0 },
        refreshRate =
            display?.refreshRate?.takeIf { it.isFinite() && it > 0f },
        heapLimit = Runtime.getRuntime().maxMemory().takeIf { it > 0L },
        memoryClassMb =
            runCatching {
                activityManager?.memoryClass?.takeIf { it > 0 }
            }.getOrNull(),
        lowRam = runCatching { activityManager?.isLowRamDevice }.getOrNull(),
        imageBudget = MemoDisplayImages.budget(app)
    )
}

/**
 * Produces a State that stays null until the first read finishes, and stays null whenever enabled
 * is false.
 */
@Composable
internal fun rememberMemoSystemInformation(
    context: Context,
    enabled: Boolean,
    cacheBytes: () -> Long
): androidx.compose.runtime.State<MemoSystemInformation?> {
    // Keeps the loop pointed at the newest cacheBytes lambda without restarting the producer
    // whenever the caller passes a new lambda.
    val currentCacheBytes = androidx.compose.runtime.rememberUpdatedState(cacheBytes)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The context, enabled and lifecycle keys restart the producer when any of them changes.
    return androidx.compose.runtime.produceState<MemoSystemInformation?>(
        initialValue = null,
        context,
        enabled,
        lifecycle
    ) {
        // When disabled, the value is cleared and no polling starts.
        if (!enabled) {
            value = null
            return@produceState
        }
        // The loop runs only while the lifecycle is at least STARTED. It is cancelled on stop, and
        // it begins again with an immediate read on the next start.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                value =
                    withContext(Dispatchers.IO) {
                        // The read runs on the IO dispatcher because it touches the filesystem and
                        // commits preferences.
                        readMemoSystemInformation(context, currentCacheBytes.value)
                    }
                delay(5_000L)
            }
        }
    }
}

/**
 * A null byte count shows the localized unavailable text. Otherwise the platform's short size
 * format is used.
 */
private fun formatMemoSystemSize(unavailable: String, context: Context, bytes: Long?): String =
    bytes?.let { Formatter.formatShortFileSize(context, it) } ?: unavailable

/**
 * label chooses between the English and Chinese strings, and row renders each label/value pair. A
 * null information shows every device value as unavailable.
 */
@Composable
internal fun MemoSystemInformationRows(
    context: Context,
    information: MemoSystemInformation?,
    label: (String, String) -> String,
    row: @Composable (String, String) -> Unit
) {
    val unavailable = label("Unavailable", "不可用")
    // With information present but no release string, the row still shows the API level, e.g.
    // "Unavailable · API 23".
    row(
        "Android",
        information?.let { "${it.androidVersion ?: unavailable} · API ${it.api}" } ?: unavailable
    )
    // This row always shows fixed text. The detected model appears only in the advanced rows.
    row(label("Model", "型号"), "Lorsaza memo")
    row(label("Firmware", "固件"), information?.firmware ?: unavailable)
    row(
        label("Total RAM", "内存总量"),
        formatMemoSystemSize(unavailable, context, information?.totalRam)
    )
    // A resolution is shown only when both width and height are known.
    row(
        label("Display resolution", "屏幕分辨率"),
        information
            ?.let { details -> details.screenWidth?.let { width ->
                details.screenHeight?.let { "$width × $it" }
            } }
            ?: unavailable
    )
    // Locale.US keeps the decimal point regardless of device locale, e.g. 60 becomes "60.0 Hz".
    row(
        label("Refresh rate", "刷新率"),
        information?.refreshRate?.let { String.format(Locale.US, "%.1f Hz", it) } ?: unavailable
    )
    row(
        label("Device updates", "设备更新"),
        label("Provided by the device manufacturer", "由设备厂商统一提供")
    )
}

/**
 * Uses the same label/row contract as MemoSystemInformationRows, listing the more technical fields
 * of the snapshot.
 */
@Composable
internal fun MemoAdvancedSystemInformationRows(
    context: Context,
    information: MemoSystemInformation?,
    label: (String, String) -> String,
    row: @Composable (String, String) -> Unit
) {
    val unavailable = label("Unavailable", "不可用")
    row(label("Hardware model", "硬件型号"), information?.model ?: unavailable)
    row(label("Manufacturer", "制造商"), information?.manufacturer ?: unavailable)
    row(label("CPU / hardware", "CPU / 硬件"), information?.hardware ?: unavailable)
    row(label("CPU cores", "CPU 核心数"), information?.cores?.toString() ?: unavailable)
    row(label("Supported ABIs", "支持的 ABI"), information?.abi ?: unavailable)
    row(
        label("Available RAM", "可用内存"),
        formatMemoSystemSize(unavailable, context, information?.availableRam)
    )
    row(
        label("App heap limit", "应用堆内存上限"),
        formatMemoSystemSize(unavailable, context, information?.heapLimit)
    )
    row(
        label("Memory class", "内存级别"),
        information?.memoryClassMb?.let { "$it MB" } ?: unavailable
    )
    // The image budget is read once so the size row and the profile row describe the same budget.
    val budget = information?.imageBudget
    row(
        label("Image cache budget", "图片内存缓存预算"),
        formatMemoSystemSize(unavailable, context, budget?.memoryBytes?.toLong())
    )
    // The profile is derived from the budget's lowMemory flag, not from the snapshot's
    // lowRamDevice field.
    row(
        label("Memory profile", "内存配置"),
        budget?.let {
            if (it.lowMemory) label("Low-memory", "低内存") else label("Standard", "标准")
        } ?: unavailable
    )
    row(
        label("Total storage", "存储总量"),
        formatMemoSystemSize(unavailable, context, information?.storageTotal)
    )
    row(
        label("Available storage", "可用空间"),
        formatMemoSystemSize(unavailable, context, information?.storageAvailable)
    )
    row(
        label("Memo cache", "Memo 缓存"),
        formatMemoSystemSize(unavailable, context, information?.memoCache)
    )
    row(label("App ID", "应用标识"), information?.packageName ?: unavailable)
    row(
        label("App installation ID", "应用安装标识"),
        information?.installationId ?: unavailable
    )
    // Shows only an address that passed memoHardwareMac.
    row(label("Wi-Fi MAC address", "Wi-Fi MAC 地址"), information?.wifiMac ?: unavailable)
}

/**
 * Shows used/total storage text and, when usage is computable, a bar filled to the usage fraction.
 */
@Composable
internal fun MemoStorageSummary(
    context: Context,
    information: MemoSystemInformation?,
    label: (String, String) -> String,
    row: @Composable (String, String) -> Unit
) {
    // Null unless both storage figures pass the bounds check in memoStorageUsage.
    val usage = memoStorageUsage(information?.storageTotal, information?.storageAvailable)
    val storageLabel = label("Storage", "存储空间")
    row(
        storageLabel,
        usage?.let {
            "${android.text.format.Formatter.formatShortFileSize(context, it.used)} / " +
                android.text.format.Formatter.formatShortFileSize(context, it.total)
        } ?: label("Unavailable", "不可用")
    )
    // The bar is omitted entirely when usage is unknown, so no empty track is drawn.
    usage?.let {
        androidx.compose.foundation.layout.Box(
            modifier =
                androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .height(16.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Ice)
                    .semantics {
                        // Exposes the bar to accessibility services as a progress indicator over
                        // 0..1, labelled with the storage label.
                        contentDescription = storageLabel
                        progressBarRangeInfo = androidx.compose.ui.semantics.ProgressBarRangeInfo(
                            it.fraction,
                            0f..1f
                        )
                    }
        ) {
            // The inner fill takes the usage fraction of the track's width and is clipped by the
            // rounded outer track.
            androidx.compose.foundation.layout.Box(
                modifier =
                    androidx.compose.ui.Modifier
                        .fillMaxWidth(it.fraction)
                        .fillMaxHeight()
                        .background(BrandBlue, RoundedCornerShape(8.dp))
            )
        }
    }
    // This caption is always shown, even when usage is unavailable.
    Text(
        label(
            "Used / total on the app data filesystem",
            "应用数据分区的已用空间 / 总量"
        ),
        style = MaterialTheme.typography.bodySmall,
        color = SecondaryInk
    )
}

/**
 * Lists fixed reference specifications that do not depend on any snapshot, so they display the
 * same on every device.
 */
@Composable
internal fun MemoHardwareCompatibilityTarget(
    label: (String, String) -> String,
    row: @Composable (String, String) -> Unit
) {
    Text(
        label("Compatibility target", "兼容目标配置"),
        style = MaterialTheme.typography.titleMedium
    )
    row(label("Product name", "产品名称"), "Lorsaza Memo Display")
    row(label("Product model", "产品型号"), "SM-D101")
    row(label("Mainboard", "主板"), "F606TR")
    row(label("CPU model", "CPU 型号"), "RK3126C")
    row(label("Nominal RAM / flash", "标称内存 / 闪存"), "1 GB / 16 GB")
    row(label("Target OS", "目标系统"), "Android 6")
    row(label("Target display", "目标屏幕"), "1280 × 800 · 60 Hz")
    row(label("Target Wi-Fi module", "目标 Wi-Fi 模组"), "915A")
}
