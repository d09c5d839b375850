/*
 * Data class holding one receipt string, serializable with kotlinx.serialization.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalConfirmRequest(
    val receipt: String,
)
