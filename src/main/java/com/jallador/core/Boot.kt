/*
 * Serializable bundle that carries a user along with lists of spaces and frames.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class Boot(
    val user: User,
    val spaces: List<Space>,
    val frames: List<Frame>,
)
