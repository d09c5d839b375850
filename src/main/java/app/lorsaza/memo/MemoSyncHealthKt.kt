/*
 * Pure helpers for sync retries, receipt error classification and notice text.
 */
@file:JvmName("MemoSyncHealthKt")

package app.lorsaza.memo

/**
 * Doubles from 1 s: failures 1 gives 1000, failures 3 gives 4000, and 6 or more cap at 30000; 0 or
 * less acts like 1.
 */
fun memoSyncRetryDelay(failures: Int) =
  (1_000L shl (failures - 1).coerceIn(0, 5)).coerceAtMost(30_000L)

/**
 * Only exact status and code pairs escape RETRY, so an unknown code on a known status is still
 * retried.
 */
fun memoReceiptFailure(status: Int, code: String) = when {
  status == 401 && code == "device_revoked" -> MemoReceiptFailure.REVOKED
  status == 400 && code == "invalid_request" -> MemoReceiptFailure.TERMINAL
  status == 409 && code in setOf("version_conflict", "memo_confirmation_disabled") ->
    MemoReceiptFailure.TERMINAL
  status == 404 && code == "not_found" -> MemoReceiptFailure.RECONCILE
  status == 400 && code == "invalid_occurrence" -> MemoReceiptFailure.DEFER
  else -> MemoReceiptFailure.RETRY
}

/**
 * True only when a validated sync happened strictly after the observation, so a later not-found is
 * trusted; either null gives false.
 */
fun memoReceiptReconciledNotFound(
  observedAt: Long?,
  lastValidatedSyncAt: Long?,
) = observedAt != null && lastValidatedSyncAt != null && lastValidatedSyncAt > observedAt

/**
 * Returns an English text paired with its Chinese text; hasSaved matters only for UNAVAILABLE.
 */
fun memoConnectionMessage(notice: MemoConnectionNotice, hasSaved: Boolean) = when (notice) {
  MemoConnectionNotice.NO_NETWORK -> "You are offline, check your wifi connection" to "当前离线，请检查 Wi-Fi 连接"
  MemoConnectionNotice.SIGN_IN_TO_NETWORK -> "Sign in to your Wi-Fi network to continue." to "登录 Wi-Fi 网络后继续。"
  MemoConnectionNotice.RESTORING -> "Restoring sync…" to "正在恢复同步…"
  MemoConnectionNotice.UNAVAILABLE -> if (hasSaved) {
    "Can’t sync right now. Saved Memos are still available." to
      "暂时无法同步，仍可阅读已保存的 Memo。"
  } else {
    "Lorsaza Memo is temporarily unavailable. We’ll try again." to
      "暂时无法连接 Lorsaza Memo，稍后会自动重试。"
  }
  MemoConnectionNotice.MEDIA -> "Updating photos…" to "正在更新照片…"
}
