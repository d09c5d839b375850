/*
 * On boot completion, opens MainActivity, but only if the reboot capability reported by
 * MemoDisplayPower is set and the stored start_on_boot preference isn't false. A SecurityException
 * from the launch is logged and swallowed.
 */
package app.lorsaza.memo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class MemoBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!MemoDisplayPower(context).capabilities().reboot) return
        val preferences = context.getSharedPreferences("memo_display", Context.MODE_PRIVATE)
        // An absent preference counts as true, so boot launch stays on until it is explicitly
        // disabled.
        if (!preferences.getBoolean("start_on_boot", true)) return
        try {
            // NEW_TASK is required to start an activity from a receiver's non-activity context.
            context.startActivity(
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        } catch (error: SecurityException) {
            Log.w("MemoBootReceiver", "Device policy blocked the Memo launch after boot.", error)
        }
    }
}
