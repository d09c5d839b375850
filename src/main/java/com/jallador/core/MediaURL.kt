/*
 * Wraps a single media URL string in a serializable value type.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable data class MediaURL(val url: String)
