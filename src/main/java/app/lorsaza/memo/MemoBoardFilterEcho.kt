/*
 * Serialized echo of a filter, compared by MemoBoardFilter.accepts; status holds a wire string.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoBoardFilterEcho(val screenIds: List<String>, val status: String)
