/*
 * Carries an action name with its idempotency key, serializable through kotlinx.serialization.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalActionRequest(
  val action: String,
  val idempotencyKey: String,
)
