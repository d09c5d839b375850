/*
 * Holds a serializable snapshot of a memo replacement's progress, and acceptsAfter decides whether
 * a newly received snapshot may replace the one already held.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoReplacementState(
    val replacementId: String,
    val displayId: String,
    val state: String,
    val committed: Boolean,
    val expiresAt: String,
    val bindingEpoch: String,
    val readinessVersion: Int = 0,
    val snapshotRevision: Int? = null,
    val settingsVersion: Int? = null,
    val requiredMediaCount: Int = 0,
    val canCancel: Boolean = false,
    val currentBinding: Boolean = true,
) {
    /**
     * A snapshot counts as terminal once its binding is no longer current, whatever its state
     * string says.
     */
    val terminal: Boolean get() = state in setOf("cancelled", "expired", "failed") || !currentBinding
    val completed: Boolean get() = committed && currentBinding && state == "completed"

    fun acceptsAfter(previous: MemoReplacementState?): Boolean {
        // Non-terminal states in their expected order; a state may only move backwards
        // when the readiness version has advanced.
        val acceptedStates = listOf(
            "preparing",
            "awaiting_confirmation",
            "preparing_snapshot",
            "ready_to_commit",
            "syncing",
            "completed",
        )
        // Unknown states pass only when terminal, for example through a stale binding.
        if (state !in acceptedStates && !terminal) return false
        if (previous == null) return true
        // Rejects a different replacement, losing the committed flag, or leaving a terminal state.
        if (replacementId != previous.replacementId || previous.committed && !committed || previous.terminal && !terminal) return false
        if (readinessVersion < previous.readinessVersion) return false
        // Terminal states skip this check, since their indexOf would be -1; previous "syncing" and
        // new "preparing" at readiness 3 fail, but pass at 4.
        if (!terminal && readinessVersion == previous.readinessVersion &&
            acceptedStates.indexOf(state) < acceptedStates.indexOf(previous.state)
        ) {
            return false
        }
        return true
    }
}
