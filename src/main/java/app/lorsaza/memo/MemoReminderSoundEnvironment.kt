/*
 * Conditions that memoReminderSoundBlock checks in order to choose a blocking status.
 */
package app.lorsaza.memo

data class MemoReminderSoundEnvironment(
    val permissionGranted: Boolean,
    val notificationsEnabled: Boolean,
    val channelEnabled: Boolean,
    val channelSoundMuted: Boolean,
    val interruptionAllowed: Boolean,
    val ringerNormal: Boolean,
    val notificationVolume: Int,
)
