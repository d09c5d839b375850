/*
 * Holds one snapshot of app, device, memory, storage and display details as a value object that is
 * compared, copied and printed field by field.
 */
package app.lorsaza.memo

/**
 * Only packageName and api must always be set; every other field may be null when unknown, and
 * imageBudget may be left out entirely, defaulting to null.
 */
data class MemoSystemInformation(
    val appName: String?,
    val appVersion: String?,
    val appBuild: Long?,
    val packageName: String,
    val androidVersion: String?,
    val api: Int,
    val model: String?,
    val manufacturer: String?,
    val firmware: String?,
    val hardware: String?,
    val abi: String?,
    val cores: Int?,
    val totalRam: Long?,
    val availableRam: Long?,
    val storageTotal: Long?,
    val storageAvailable: Long?,
    val memoCache: Long?,
    val installationId: String?,
    val wifiMac: String?,
    val screenWidth: Int?,
    val screenHeight: Int?,
    val refreshRate: Float?,
    val heapLimit: Long?,
    val memoryClassMb: Int?,
    val lowRam: Boolean?,
    val imageBudget: MemoDisplayImageBudget? = null
)
