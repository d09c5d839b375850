/*
 * Holds a frame's identity, settings, sync flag and revision counters as a serializable data
 * record.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Decoding needs id, name, settings, syncEnabled and revision; the fields that default to null may
 * be absent.
 */
@Serializable
data class Frame(
    val id: String,
    val spaceId: String? = null,
    val name: String,
    val settings: FrameSettings,
    val syncEnabled: Boolean,
    val lastSeenAt: String? = null,
    val revision: Long,
    val role: String? = null,
    val viewAll: Boolean? = null,
    val online: Boolean? = null,
    val settingsRevision: Long? = null,
    val appliedSettingsRevision: Long? = null
)
