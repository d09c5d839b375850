/*
 * Serializable payload whose only content is one idempotency key string.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class CancelUploadRequest(val idempotencyKey: String)
