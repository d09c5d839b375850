/*
 * Immutable serializable invitation details; every field is required, and the expiry is kept as a
 * plain string.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class InvitationPreview(
    val familyName: String,
    val frameName: String,
    val role: String,
    val viewAll: Boolean,
    val expiresAt: String,
)
