/*
 * Finds schedule occurrences in the schedule's own zone, builds random secrets and their SHA-256
 * challenges, assembles flat JSON objects, and decides whether a conditional fetch can reuse an
 * earlier snapshot. The occurrence search works on local date-times and converts to epoch
 * milliseconds last, so repeats keep their wall-clock time across offset changes.
 */
package app.lorsaza.memo

import android.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

// Returns the occurrence of this schedule that contains the given instant, checking the current and previous repetition.
fun MemoSchedule.active(now: Long): Occurrence? {
    val zone = ZoneId.of(timeZone)
    val repeatUntil = until; val firstStart = firstStartMs; val firstEnd = firstEndMs
    var start = LocalDateTime.parse(startLocal); var end = LocalDateTime.parse(endLocal)
    // An all-day span runs from midnight of the start date to midnight after the end date.
    if (allDay) { start = start.toLocalDate().atStartOfDay(); end = end.toLocalDate().plusDays(1).atStartOfDay() }
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate(); val from = start.toLocalDate()
    val base = ChronoUnit.DAYS.between(from, today)
    if (base < 0) return null
    val number = when (repeat) {
        "daily", "weekdays", "weekends" -> base
        "weekly" -> base / 7
        "monthly" -> (today.year - from.year) * 12L + today.monthValue - from.monthValue
        else -> 0L
    }
    val duration = ChronoUnit.SECONDS.between(start, end)
    // The previous repetition is also checked so an occurrence that started earlier is still found
    // while it runs. For example, a daily 22:00–02:00 schedule at 01:00 on day 5 misses offset 5,
    // which starts at 22:00 that day. It matches offset 4, which runs from 22:00 on day 4 to 02:00
    // on day 5.
    for (offset in if (repeat == "none") listOf(0L) else listOf(number, number - 1)) {
        if (offset < 0) continue
        val value = when (repeat) {
            "daily" -> start.plusDays(offset); "weekly" -> start.plusWeeks(offset)
            "monthly" -> start.plusMonths(offset); "weekdays", "weekends" -> start.plusDays(offset); else -> start
        }
        val weekday = value.dayOfWeek.value <= DayOfWeek.FRIDAY.value
        if ((repeat == "weekdays" && !weekday) || (repeat == "weekends" && weekday)) continue
        if (repeatUntil != null && value.toLocalDate() > LocalDate.parse(repeatUntil)) continue
        // Stored first-occurrence times apply only to offset 0. The let below applies only to
        // computed ends and falls back to a fixed duration when the zone shift would put the end
        // at or before the start.
        val startMs = (if (offset == 0L) firstStart else null) ?: value.atZone(zone).toInstant().toEpochMilli()
        val endMs = (if (offset == 0L) firstEnd else null) ?: value.plusSeconds(duration).atZone(zone).toInstant().toEpochMilli()
            .let { if (it > startMs) it else startMs + duration * 1_000 }
        if (now >= startMs && now < endMs) return Occurrence(startMs, endMs)
    }
    return null
}

/**
 * 32 random bytes encode to 43 unpadded URL-safe characters.
 */
fun memoSecret(bytes: ByteArray = ByteArray(32).also(SecureRandom()::nextBytes)) =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
fun memoChallenge(verifier: String) =
    memoSecret(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
fun memoObject(vararg values: Pair<String, String?>) = buildJsonObject {
    values.forEach { (key, value) -> put(key, value) }
}
// Reuses the previous snapshot when the server confirms it is unchanged, only updating its server time.
fun memoConditionalSnapshot(previous: MemoSync?, validator: String?, etag: String?, serverTime: Long?) =
    previous?.takeIf {
        it.protocol == 2 && !validator.isNullOrBlank() && etag == validator && serverTime != null && serverTime > 0
    }?.copy(serverTime = checkNotNull(serverTime))
