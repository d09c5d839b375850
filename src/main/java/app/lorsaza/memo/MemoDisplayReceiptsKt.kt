/*
 * Picks unposted receipts for one display whose deferral has passed; a request with no deferral
 * entry uses 0, so it is due at once.
 */
@file:JvmName("MemoDisplayReceiptsKt")

package app.lorsaza.memo

internal fun memoReceiptsToPost(
    receipts: List<PendingDisplayReceipt>,
    displayId: String,
    deferredUntil: Map<String, Long>,
    elapsed: Long,
) = receipts.filter {
    !it.posted && it.displayId == displayId && (deferredUntil[it.requestId] ?: 0L) <= elapsed
}
