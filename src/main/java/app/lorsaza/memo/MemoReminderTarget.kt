/*
 * Reminder target; each instance gets a fresh random eventId by default.
 */
package app.lorsaza.memo

import java.util.UUID

data class MemoReminderTarget(val noteId: String, val scope: String, val eventId: String = UUID.randomUUID().toString())
