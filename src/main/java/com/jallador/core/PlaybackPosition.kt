/*
 * Serializable snapshot of playback state made of string id lists and optional ids, each
 * defaulting to empty or null.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackPosition(
    val ids: List<String> = emptyList(),
    val current: String? = null,
    val pending: List<String> = emptyList(),
    val resume: String? = null,
    val history: List<String> = emptyList(),
    val future: List<String> = emptyList()
)
