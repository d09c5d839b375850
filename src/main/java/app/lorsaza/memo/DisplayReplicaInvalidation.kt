/*
 * Drops memos from a sync snapshot when this invalidation matches the connection's display and
 * token hash and has a newer revision.
 */
package app.lorsaza.memo

import com.jallador.core.sha256
import kotlinx.serialization.Serializable

@Serializable
data class DisplayReplicaInvalidation(
    val displayId: String,
    val credentialHash: String,
    val observedRevision: Int,
    val hiddenVersions: Set<String>,
    val confirmableKeys: Set<String>? = null,
    val retainedUntil: Map<String, Long> = emptyMap(),
    val observedServerTime: Long? = null
) {
    fun applyTo(snapshot: MemoSync, connection: MemoConnection, at: Long? = null): MemoSync {
        if (displayId != connection.display.id) return snapshot
        val currentHash = sha256(connection.token.toByteArray(Charsets.UTF_8))
        // An equal or older revision, such as 5 against snapshot revision 5, returns the snapshot
        // unchanged.
        if (credentialHash != currentHash || observedRevision <= snapshot.revision) return snapshot
        // Server time never moves backward, and a missing observed time counts as 0.
        val serverTime = maxOf(snapshot.serverTime, observedServerTime ?: 0L)
        // Retention deadlines are checked against the later of the given time and the server time.
        val boundary = maxOf(at ?: serverTime, serverTime)
        return snapshot.copy(
            serverTime = serverTime,
            memos = snapshot.memos.filterNot {
                // A memo is dropped if hidden by either key form, or if its deadline is reached:
                // deadline 100 with boundary 100 is removed.
                memoReplicaKey(it) in hiddenVersions || "${it.id}:${it.version}" in hiddenVersions ||
                    (retainedUntil[memoReplicaKey(it)]?.let { deadline -> boundary >= deadline } ?: false)
            }
        )
    }
}
