/*
 * Resolved reminder settings: whether to show a popup and play sound.
 */
package app.lorsaza.memo

data class MemoReminderPreferences(val popup: Boolean, val sound: Boolean)
