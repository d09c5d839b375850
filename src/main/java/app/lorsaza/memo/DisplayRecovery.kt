/*
 * Keeps one sync attempt's reconnect phase and issue as an immutable value.
 */
package app.lorsaza.memo

internal data class DisplayRecovery(
    val attempt: DisplaySyncAttempt,
    val phase: ReconnectPhase = ReconnectPhase.CONNECTING,
    val issue: ReconnectIssue? = null,
) {
    /**
     * Returns this unchanged for another attempt or for READY while still CONNECTING; otherwise
     * copies in the new phase and issue.
     */
    fun update(source: DisplaySyncAttempt, phase: ReconnectPhase, issue: ReconnectIssue? = null) =
        if (source != attempt || phase == ReconnectPhase.READY && this.phase == ReconnectPhase.CONNECTING) this
        else copy(phase = phase, issue = issue)

    /**
     * True only when READY, on the active attempt and the same network.
     */
    fun canOpen(activeAttempt: DisplaySyncAttempt, sameNetwork: Boolean) =
        phase == ReconnectPhase.READY && attempt == activeAttempt && sameNetwork
}
