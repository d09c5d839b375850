/*
 * Broadcast receiver that writes the system default time-zone ID into the shared zone state
 * whenever it receives an intent.
 */
package app.lorsaza.memo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import java.time.ZoneId

class TimeZoneReceiver (
    private val zone: MutableState<String>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The intent is ignored, and the zone is re-read from the default on every call.
        zone.value = ZoneId.systemDefault().id
    }
}
