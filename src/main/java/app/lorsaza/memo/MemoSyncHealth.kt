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
