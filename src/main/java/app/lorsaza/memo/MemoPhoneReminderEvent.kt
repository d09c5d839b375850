/*
 * Holds a reminder body plus optional note, scope, room and publish identifiers.
 */
package app.lorsaza.memo

data class MemoPhoneReminderEvent(
    val body: String,
    val noteId: String? = null,
    val scopeHash: String? = null,
    val roomId: String? = null,
    val publishedAt: String? = null
)
