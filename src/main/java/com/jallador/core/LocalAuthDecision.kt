/*
 * Pairs a decision string with an email; kotlinx.serialization decodes a missing email as null.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalAuthDecision(
  val decision: String,
  val email: String? = null,
)
