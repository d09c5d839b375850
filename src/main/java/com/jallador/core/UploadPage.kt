package com.jallador.core

import kotlinx.serialization.Serializable

/** Upload list pagination. */
@Serializable
data class UploadPage(val items: List<Upload>, val nextCursor: String? = null)
