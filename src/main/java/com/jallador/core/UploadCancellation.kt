package com.jallador.core

import kotlinx.serialization.Serializable

/** Upload cancellation responses. */
@Serializable
data class UploadCancellation(
    val cancelled: Boolean,
    val uploadId: String? = null,
)
