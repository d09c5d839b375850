package app.lorsaza.memo

/**
 * Records whether a reminder test requested and sent a popup, requested sound, and the audio
 * outcome.
 */
data class MemoReminderTestResult(
    val popupRequested: Boolean,
    val popupSent: Boolean,
    val soundRequested: Boolean,
    val audio: MemoReminderAudioResult = MemoReminderAudioResult(MemoReminderAudioStatus.OFF),
)
