/*
 * Top-level helpers that extract invitation tokens from links, map tier names to plan limits, test
 * whether a frame's sleep window covers an instant, and format byte counts; they share no state.
 */
package com.jallador.core

import java.net.URI
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/** Extracts the invitation token from a bare code or from the deep-link and HTTP(S) forms. */
fun invitationCode(value: String): String? {
    val trimmed = value.trim()
    // A bare token passes straight through; extracted link segments must match the same pattern at
    // the end.
    if (Regex("^[A-Za-z0-9_-]{20,200}$").matches(trimmed)) return trimmed
    val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
    val parts = (uri.path ?: "").split("/").filter(String::isNotEmpty)
    val code = when {
        // Custom-scheme links need host "invite" and exactly one path segment, which becomes the
        // code.
        uri.scheme?.lowercase() in listOf("lorsaza", "jallador") && uri.host.equals("invite", true) && parts.size == 1 -> parts[0]
        // Web links accept any host, but the path must be exactly /invite/code.
        uri.scheme?.lowercase() in listOf("http", "https") && uri.host != null && parts.size == 2 && parts[0] == "invite" -> parts[1]
        else -> null
    }
    return code?.takeIf { it.matches(Regex("^[A-Za-z0-9_-]{20,200}$")) }
}

/** Plan limits per subscription tier. */
fun plan(tier: String): Plan = when (tier) {
    "premium" -> Plan(100_000_000_000L, 10, 120)
    "family" -> Plan(25_000_000_000L, 5, 120)
    else -> Plan(1_000_000_000L, 1, 15)
}

/** Sleep window that can cross midnight; equal start and end means no sleep. */
fun FrameSettings.sleeping(now: Instant = Instant.now()): Boolean {
    if (!sleepEnabled || sleepStart == sleepEnd) return false
    val zone = ZoneId.of(timezone)
    val date = now.atZone(zone).toLocalDate()
    val start = LocalTime.parse(sleepStart)
    val end = LocalTime.parse(sleepEnd)

    // Windows starting yesterday are checked too, so 22:00–06:00 still covers 03:00 today.
    return listOf(date.minusDays(1), date).any {
        val startInstant = it.atTime(start).atZone(zone).withEarlierOffsetAtOverlap().toInstant()
        // An end time at or before the start means the window closes the next day.
        val closeDate = if (start >= end) it.plusDays(1) else it
        // Taking the earlier offset for the start and the later one for the end keeps a
        // daylight-saving overlap inside the window.
        val endInstant = closeDate.atTime(end).atZone(zone).withLaterOffsetAtOverlap().toInstant()
        now >= startInstant && now < endInstant
    }
}

/** Human-readable byte formatter. */
fun prettyBytes(bytes: Long): String =
    if (bytes >= 1_000_000_000) "%.1f GB".format(bytes / 1_000_000_000.0)
    else "%.1f MB".format(bytes / 1_000_000.0)
