/*
 * Opens the system Wi-Fi settings screen from the given activity.
 */
package app.lorsaza.memo

import android.content.Intent
import android.provider.Settings

private fun memoWifiSystem(activity: MainActivity) { activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
