/*
 * Handles reminder alarms. Boot and package-replaced broadcasts reschedule through
 * MemoReminders.boot. Any other intent's data path becomes a reminder key, and the broadcast is
 * kept open with goAsync while MemoReminders.post delivers it. An 8.5-second watchdog races the
 * post callback; whichever finish() call returns true owns the cleanup.
 */
package app.lorsaza.memo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class MemoReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        ) return MemoReminders.boot(context)
        val key = intent.data?.path?.trimStart('/') ?: return
        // Uptime deadline passed to post, matching the watchdog delay.
        val deadline = SystemClock.uptimeMillis() + 8_500L
        val pending = goAsync()
        val completion = MemoReminderCompletion { pending.finish() }
        // Finishes the broadcast and stops the reminder if delivery has not completed in time.
        val deadlineTask = watchdog.schedule({
            if (completion.finish()) {
                MemoReminders.stopReminder(key)
                Log.i("MemoReminder", "receiver outcome=DEADLINE_EXPIRED")
            }
        }, 8_500L, TimeUnit.MILLISECONDS)
        try {
            MemoReminders.post(context, key, { if (completion.finish()) deadlineTask.cancel(false) }, deadline)
        } catch (e: Exception) {
            // A thrown post still stops the reminder even if the watchdog already finished the
            // broadcast.
            if (completion.finish()) deadlineTask.cancel(false)
            MemoReminders.stopReminder(key)
            Log.w("MemoReminder", "receiver outcome=DELIVERY_FAILED")
        }
    }

    companion object {
        /**
         * One daemon thread is shared by every receiver call, so it never keeps the process alive.
         */
        private val watchdog = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "memo-reminder-deadline").apply { isDaemon = true }
        }
    }
}
