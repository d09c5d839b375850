/*
 * Serializable payload pairing a required spaceId with a name; neither has a default.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AlbumRequest(
    val spaceId: String,
    val name: String,
)
