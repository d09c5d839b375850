/*
 * Immutable pairing of display id and generation; data-class equality compares both fields.
 */
package app.lorsaza.memo

data class DisplaySyncAttempt(val displayId: String, val generation: Long)
