package app.lorsaza.memo

/** How a failed receipt post is handled; memoReceiptFailure picks one from the status and code. */
enum class MemoReceiptFailure { REVOKED, TERMINAL, RECONCILE, DEFER, RETRY }
