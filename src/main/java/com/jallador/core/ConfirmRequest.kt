/*
 * Serializable payload with a required accept flag; syncMemories defaults to null, so it may be
 * omitted.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmRequest(
    val accept: Boolean,
    val syncMemories: Boolean? = null,
)
