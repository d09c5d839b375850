/*
 * Immutable kotlinx.serialization record tying an action and revision to a purchase id.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalEvent(
    val id: String,
    val purchaseId: String,
    val action: String,
    val revision: Long,
    val createdAt: String,
)
