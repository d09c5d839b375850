/*
 * A reminder tone's outcome, the once-only end of a reminder broadcast, and the line the settings
 * sheet shows for a test reminder.
 */
package app.lorsaza.memo

import java.util.concurrent.atomic.AtomicBoolean

/**
 * TONE_PLAYED is the only success status. reminderTestMessage gives its own line for it and for
 * six blocking conditions, and gives one shared failure line for OFF, PLAYBACK_FAILED,
 * TONE_UNAVAILABLE, CANCELLED and BUSY.
 */
enum class MemoReminderAudioStatus {
    OFF, TONE_PLAYED, PLAYBACK_FAILED, TONE_UNAVAILABLE, CANCELLED, BUSY,
    NOTIFICATIONS_OFF, CHANNEL_OFF, CHANNEL_SILENT, DO_NOT_DISTURB, PHONE_SILENT, VOLUME_ZERO,
}

data class MemoReminderAudioResult(val status: MemoReminderAudioStatus)

/** Only the first finish() runs the action and returns true. */
internal class MemoReminderCompletion(private val action: () -> Unit) {
    /**
     * compareAndSet is atomic, so when several threads call finish() at once, exactly one sees
     * false and flips it, and the action cannot run twice.
     */
    private val finished = AtomicBoolean(false)
    fun finish(): Boolean = finished.compareAndSet(false, true).also { if (it) action() }
}

/**
 * Joins up to two sentences with a space: the pop-up line and then the sound line. listOfNotNull
 * drops a part that was not requested, so with neither requested the result has no text.
 */
internal fun MemoReminderTestResult.reminderTestMessage(): String = listOfNotNull(
    when {
        !popupRequested -> null
        popupSent -> tr("Pop-up reminder sent.", "弹窗提醒已发送。")
        else -> tr("Pop-up reminder could not be shown.", "无法显示弹窗提醒。")
    },
    if (!soundRequested) null else when (audio.status) {
        MemoReminderAudioStatus.TONE_PLAYED -> tr("Reminder sound played.", "提醒声音已播放。")
        MemoReminderAudioStatus.NOTIFICATIONS_OFF -> tr("Notifications are off.", "通知已关闭。")
        MemoReminderAudioStatus.CHANNEL_OFF -> tr("Memo reminders are off in system settings.", "系统设置中已关闭 Memo 提醒。")
        MemoReminderAudioStatus.CHANNEL_SILENT -> tr("Memo reminders are silent in system settings.", "系统设置中 Memo 提醒为静音。")
        MemoReminderAudioStatus.DO_NOT_DISTURB -> tr("Do Not Disturb is on.", "勿扰模式已开启。")
        MemoReminderAudioStatus.PHONE_SILENT -> tr("The phone is on silent or vibrate.", "手机处于静音或振动模式。")
        MemoReminderAudioStatus.VOLUME_ZERO -> tr("Notification volume is off.", "通知音量为零。")
        else -> tr("Reminder sound could not be played.", "无法播放提醒声音。")
    },
).joinToString(" ")
