/*
 * Serializable payload carrying a space ID, tier and period, all required strings.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(
    val spaceId: String,
    val tier: String,
    val period: String,
)
