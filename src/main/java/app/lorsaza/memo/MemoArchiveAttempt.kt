/*
 * Records one archive attempt: path, request id and expected version.
 */
package app.lorsaza.memo

data class MemoArchiveAttempt(val path: String, val requestId: String, val expectedVersion: Int)
