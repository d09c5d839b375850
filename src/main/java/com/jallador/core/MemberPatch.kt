/*
 * Serializable member update whose fields default to null, so each may be omitted when decoding.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class MemberPatch(
    val role: String? = null,
    val viewAll: Boolean? = null,
    val remove: Boolean? = null,
)
