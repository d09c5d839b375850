/*
 * Serializable payload whose only content is one URL string.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class Checkout(val url: String)
