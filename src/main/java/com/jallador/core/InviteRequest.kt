/*
 * Serializable invite request whose fields all default to null, so each may be omitted when
 * decoding.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class InviteRequest(
    val role: String? = null,
    val viewAll: Boolean? = null,
    val email: String? = null,
)
