/*
 * Runs device-owner reboot and factory wipe plus a local app reset, each reporting success as a
 * Boolean. Every public action goes through request, so SecurityException and
 * IllegalStateException become false while any other exception still propagates. Reboot and wipe
 * first consult displayPowerCapabilities, built from the API level and the provisioning and
 * reboot-permission checks at the bottom.
 */
package app.lorsaza.memo

import android.app.LocaleManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.LocaleList

internal class MemoDisplayPower(context: Context) {
    private val appContext = context.applicationContext
    /**
     * May be null; reboot and factoryReset then return false instead of calling into it.
     */
    private val policy = appContext.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(appContext, MemoManagedAdminReceiver::class.java)

    fun capabilities(): DisplayPowerCapabilities = displayPowerCapabilities(
        api = Build.VERSION.SDK_INT,
        provisioned = provisioned(),
        oemSystemBuild = false,
        rebootPermissionGranted = systemRebootGranted(),
    )

    fun reboot(): Boolean = request {
        if (!capabilities().reboot) return false
        if (!provisioned()) return false
        // Because request is inline, each return false here exits reboot itself, not just the
        // lambda.
        policy?.reboot(admin) ?: return false
        true
    }

    fun factoryReset(): Boolean = request {
        // The capability flag already implies API 34 or later, and this direct check also keeps
        // the wipeDevice call on a level where it exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            !capabilities().factoryReset
        ) return false
        // A flags value of 0 asks for no optional wipe behaviour.
        policy?.wipeDevice(0) ?: return false
        true
    }

    /** Clears all app state without relinquishing device ownership. */
    fun resetApp(): Boolean = request {
        // The block's last expression is true only if every preference store and every directory
        // was emptied.
        MemoVault.resetInstallation {
            val preferences = listOf(
                "secure_credentials", "memo_display",
                "memo_language", "memo_replacement_ack",
            )
            // Every store is cleared before the results are combined.
            val cleared = preferences.map {
                appContext.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()
            }.all { it }
            val filesCleared = listOf(
                appContext.filesDir, appContext.cacheDir, appContext.noBackupFilesDir,
            ).map { directory ->
                directory.listFiles()?.map { it.deleteRecursively() }?.all { it } ?: !directory.exists()
            }.all { it }
            // Locales are reset only after a fully successful clear, so a partial failure leaves
            // them as they were.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                cleared &&
                filesCleared
            ) {
                appContext.getSystemService(LocaleManager::class.java)
                    ?.applicationLocales = LocaleList.getEmptyLocaleList()
            }
            cleared && filesCleared
        }
    }

    private inline fun request(operation: () -> Boolean): Boolean = try {
        operation()
    } catch (_: SecurityException) {
        false
    } catch (_: IllegalStateException) {
        false
    }

    private fun provisioned(): Boolean = false

    private fun systemRebootGranted(): Boolean = false
}

/*
 * Derives allowed power actions; since && binds tighter than ||, reboot needs provisioning on API
 * 24+, or oemSystemBuild with rebootPermissionGranted on API 23+, and wipe needs provisioning on
 * API 34+.
 */
internal fun displayPowerCapabilities(
    api: Int,
    provisioned: Boolean,
    oemSystemBuild: Boolean = false,
    rebootPermissionGranted: Boolean = false,
) = DisplayPowerCapabilities(
    reboot = provisioned && api >= Build.VERSION_CODES.N ||
        oemSystemBuild && rebootPermissionGranted && api >= Build.VERSION_CODES.M,
    factoryReset = provisioned && api >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE,
)
