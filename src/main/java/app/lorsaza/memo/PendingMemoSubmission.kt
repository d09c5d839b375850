/*
 * Carries a queued memo JSON body and decides from its queue timestamp whether a retry is still
 * allowed.
 */
package app.lorsaza.memo

import java.time.Duration
import kotlinx.serialization.json.JsonObject

/**
 * A queuedAt later than now makes the elapsed time negative, so it never retries.
 */
data class PendingMemoSubmission(
    val groupId: String?,
    val body: JsonObject,
    val photoUploadOrigin: String? = null,
    val queuedAt: Long = 0L,
) {
    /** Retrying is allowed only within 29 days of queueing; records without a queue time never retry. */
    fun canRetry(now: Long = System.currentTimeMillis()): Boolean =
        queuedAt > 0L && now - queuedAt in 0 until Duration.ofDays(29).toMillis()
}
