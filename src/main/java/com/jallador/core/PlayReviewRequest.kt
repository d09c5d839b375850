/*
 * A serializable value holding an email and password pair.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class PlayReviewRequest(val email: String, val password: String)
