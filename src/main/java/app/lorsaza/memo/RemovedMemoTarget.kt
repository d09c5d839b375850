/*
 * Serializable displayId and integer revision pair, visible only within this file.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class RemovedMemoTarget(val displayId: String, val revision: Int)
