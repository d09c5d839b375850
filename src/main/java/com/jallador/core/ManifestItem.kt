/*
 * Holds one manifest entry as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without the fields that default to null, but fails if any field without a
 * default, such as cropX, is missing.
 */
@Serializable
data class ManifestItem(
    val id: String,
    val kind: String,
    val caption: String,
    val url: String? = null,
    val checksum: String? = null,
    val bytes: Long? = null,
    val downloadable: Boolean,
    val createdAt: String,
    val fit: String,
    val cropX: Double,
    val cropY: Double,
    val fitOverride: Boolean? = null,
    val previewUrl: String? = null,
)
