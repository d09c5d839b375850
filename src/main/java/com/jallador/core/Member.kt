/*
 * Serializable member record with role, viewAll flag, and a revokedAt that may be omitted and
 * defaults to null.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class Member(
    val id: String,
    val email: String,
    val role: String,
    val viewAll: Boolean,
    val revokedAt: String? = null,
)
