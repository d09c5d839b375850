/*
 * Serializable payload pairing a code with a name; both fields are required.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class ClaimRequest(
    val code: String,
    val name: String,
)
