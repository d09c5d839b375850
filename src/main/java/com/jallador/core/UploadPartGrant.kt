package com.jallador.core

import kotlinx.serialization.Serializable

/** Singular upload part grant response. */
@Serializable
data class UploadPartGrant(
    val url: String,
    val bytes: Long,
    val expiresIn: Long,
)
