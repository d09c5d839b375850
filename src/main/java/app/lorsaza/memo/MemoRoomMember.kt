/*
 * Serializable room member record, where grantedAt may be omitted from input and then decodes as
 * null.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class MemoRoomMember(
    val id: String,
    val label: String,
    val role: String,
    val grantedAt: String? = null,
)
