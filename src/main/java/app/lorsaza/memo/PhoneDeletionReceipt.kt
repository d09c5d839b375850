/*
 * Carries a deletion request's id and status, plus optional receipt, token and timing fields.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

/**
 * Only requestId and status must be present when decoding; absent optional fields become null.
 */
@Serializable
data class PhoneDeletionReceipt(
    val requestId: String,
    val status: String,
    val receiptId: String? = null,
    val statusToken: String? = null,
    val statusExpiresAt: String? = null,
    val estimatedCompletionAt: String? = null,
    val completedAt: String? = null,
)
