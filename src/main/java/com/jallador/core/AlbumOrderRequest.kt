/*
 * Serializable payload whose three fields are all optional, each defaulting to null.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AlbumOrderRequest(
    val sort: String? = null,
    val assetIds: List<String>? = null,
    val beforeId: String? = null,
)
