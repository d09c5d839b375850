/*
 * Pure decision rules for memo reminders: whether a popup may open, how memo text is shortened,
 * how stored preference values fall back, why sound is blocked, and which reminder keys and
 * acknowledgements stay current. Nothing here touches Android state except platform constants, so
 * callers gather values first and pass them in.
 */
package app.lorsaza.memo

import android.app.NotificationManager
import android.os.Build

internal fun memoReminderPopupTargetAllowed(event: MemoPhoneReminderEvent, currentScope: String?): Boolean =
    !event.noteId.isNullOrBlank() &&
        !event.scopeHash.isNullOrBlank() &&
        event.scopeHash == currentScope

internal fun memoReminderMemoSummary(text: String, maximumCodePoints: Int = 80): String? {
    require(maximumCodePoints > 0)
    val summary = text.replace(Regex("\\s+"), " ").trim()
    if (summary.isEmpty()) return null
    return if (summary.codePointCount(0, summary.length) <= maximumCodePoints) {
        summary
    } else {
        // Keeps maximumCodePoints - 1 code points plus the ellipsis; e.g. a 100-code-point summary
        // with limit 80 becomes 79 code points and "…". Counting code points avoids splitting
        // surrogate pairs.
        summary.substring(0, summary.offsetByCodePoints(0, maximumCodePoints - 1)) + "…"
    }
}

/**
 * Newer values win, then legacy ones; with nothing stored, popup defaults on and sound off.
 */
internal fun memoReminderPreferences(
    popup: Boolean?,
    legacyPopup: Boolean?,
    sound: Boolean?,
    legacyVoice: Boolean?,
): MemoReminderPreferences = MemoReminderPreferences(
    popup = popup ?: legacyPopup ?: true,
    sound = sound ?: legacyVoice ?: false,
)

/**
 * Checks run in order and only the first failure is reported, so notifications off masks a zero
 * volume; null means nothing blocks sound.
 */
internal fun memoReminderSoundBlock(environment: MemoReminderSoundEnvironment): MemoReminderAudioStatus? = when {
    !environment.permissionGranted || !environment.notificationsEnabled -> MemoReminderAudioStatus.NOTIFICATIONS_OFF
    !environment.channelEnabled -> MemoReminderAudioStatus.CHANNEL_OFF
    environment.channelSoundMuted -> MemoReminderAudioStatus.CHANNEL_SILENT
    !environment.interruptionAllowed -> MemoReminderAudioStatus.DO_NOT_DISTURB
    !environment.ringerNormal -> MemoReminderAudioStatus.PHONE_SILENT
    environment.notificationVolume <= 0 -> MemoReminderAudioStatus.VOLUME_ZERO
    else -> null
}

/**
 * A channel without sound counts as muted unless userSetSound is explicitly false.
 */
internal fun memoReminderChannelMuted(importance: Int, hasSound: Boolean, userSetSound: Boolean?): Boolean =
    importance < NotificationManager.IMPORTANCE_DEFAULT || (!hasSound && userSetSound != false)

/**
 * A null set means no version filter. Otherwise the part before the last '/' must match, e.g.
 * "v3/17" checks "v3".
 */
internal fun memoReminderKeyActive(key: String?, activeVersions: Set<String>?): Boolean =
    key != null && (activeVersions == null || activeVersions.contains(key.substringBeforeLast('/')))

internal fun memoReminderVersionEligible(status: String): Boolean =
    status == "active" || status == "scheduled"

internal fun memoReminderFutureStarts(starts: List<Long>, now: Long): List<Long> = starts.filter { it > now }

/**
 * A null seen set yields nothing, so the first run reports no acknowledgements.
 */
internal fun memoReminderNewAcknowledgements(current: Set<String>, seen: Set<String>?): Set<String> =
    if (seen == null) emptySet() else current - seen

// Keeps the current keys plus the newest previously seen keys (by trailing number), up to the limit.
internal fun memoReminderAcknowledgementHistory(
    current: Set<String>,
    seen: Set<String>,
    limit: Int = 4096,
): Set<String> {
    // Example: limit 4096 and 4000 current keys keep the 96 highest-numbered old keys; a
    // non-numeric suffix sorts as 0.
    val retained = (seen - current)
        .sortedByDescending { it.substringAfterLast('/').toLongOrNull() ?: 0L }
        .take((limit - current.size).coerceAtLeast(0))
    return current + retained
}

/**
 * Before Android S exact alarms are always used; from S on, only when allowed.
 */
internal fun memoReminderUsesExactAlarm(api: Int, allowed: Boolean): Boolean = api < Build.VERSION_CODES.S || allowed
