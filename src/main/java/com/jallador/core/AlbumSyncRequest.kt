/*
 * Serializable payload carrying only a required albumId, with no default value.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable data class AlbumSyncRequest(val albumId: String)
