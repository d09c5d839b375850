/*
 * Serializable server config whose wakeStream flag turns wake following on; defaults off.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoWakeConfig(val wakeStream: Boolean = false)
