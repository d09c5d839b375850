/*
 * Immutable sync status that is advanced only by returning copies: foreground, network, started,
 * failed, validated and completed each record an event, and notice reads the result at a given
 * time. Timestamps share one clock passed in by callers, in milliseconds judging by the
 * thresholds. Callers must keep the returned copy, since nothing is mutated in place.
 */
package app.lorsaza.memo

data class MemoSyncHealth(
  val networkPresent: Boolean? = null,
  val captive: Boolean = false,
  val blockedSince: Long? = null,
  val checkingUntil: Long = 0L,
  val pendingSince: Long? = null,
  val failures: Int = 0,
  val stage: MemoSyncStage = MemoSyncStage.SYNC,
  val lastSuccessfulSyncAt: Long? = null,
) {
  /**
   * Opens a 5-second window in which notice stays silent and clears any pending failure record.
   */
  fun foreground(at: Long) = copy(
    checkingUntil = at + 5_000L,
    pendingSince = null,
    failures = 0,
    stage = MemoSyncStage.SYNC,
  )

  fun network(present: Boolean, captive: Boolean, at: Long): MemoSyncHealth {
    // Recovered only when a usable link follows an offline or captive state, so repeated good
    // reports keep failure history.
    val recovered = present && !captive && (networkPresent == false || this.captive)
    return copy(
      networkPresent = present,
      captive = captive,
      blockedSince = if (present && !captive) null else blockedSince ?: at,
      pendingSince = if (recovered) null else pendingSince,
      failures = if (recovered) 0 else failures,
      stage = if (recovered) MemoSyncStage.SYNC else stage,
    )
  }

  fun started(at: Long, stage: MemoSyncStage = MemoSyncStage.SYNC) =
    copy(pendingSince = pendingSince ?: at, stage = stage)

  fun validated(serverTime: Long): MemoSyncHealth {
    require(serverTime > 0L)
    return copy(lastSuccessfulSyncAt = serverTime)
  }

  fun failed(at: Long, stage: MemoSyncStage) = copy(
    pendingSince = pendingSince ?: at,
    failures = (failures + 1).coerceAtMost(1_000),
    stage = stage,
  )

  fun completed() = copy(
    pendingSince = null,
    failures = 0,
    stage = MemoSyncStage.SYNC,
  )

  /**
   * Priority is grace window, then network block, then stalled sync. For example, pending for 50 s
   * with 3 failures in stage SYNC gives UNAVAILABLE, but at 20 s it gives RESTORING.
   */
  fun notice(at: Long): MemoConnectionNotice? {
    if (at < checkingUntil) return null
    blockedSince?.takeIf { at - it >= 5_000L }?.let {
      return if (captive) MemoConnectionNotice.SIGN_IN_TO_NETWORK
      else MemoConnectionNotice.NO_NETWORK
    }
    val since = pendingSince ?: return null
    val elapsed = at - since
    if (elapsed < 15_000L) return null
    if (stage == MemoSyncStage.MEDIA || stage == MemoSyncStage.PERSIST) {
      return MemoConnectionNotice.MEDIA
    }
    if (elapsed >= 45_000L && failures >= 3) return MemoConnectionNotice.UNAVAILABLE
    return MemoConnectionNotice.RESTORING
  }
}

/*
 * Pure helpers for sync retries, receipt error classification and notice text.
 */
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
