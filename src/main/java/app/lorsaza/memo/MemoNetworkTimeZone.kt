/*
 * Serializable holder for an optional time zone, null when absent.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable data class MemoNetworkTimeZone(val timeZone: String? = null)
