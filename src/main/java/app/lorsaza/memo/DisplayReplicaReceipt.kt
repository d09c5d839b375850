/*
 * Holds a serializable receipt tying a display and credential hash to an applied revision and
 * snapshot, which confirmedFor releases only when all agree.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class DisplayReplicaReceipt(
    val schema: Int = 1,
    val displayId: String,
    val credentialHash: String,
    val appliedRevision: Int,
    val snapshot: MemoSync
) {
    /**
     * Returns the snapshot only when this receipt belongs to the expected display and credential
     * and its snapshot is consistent with it; otherwise null.
     */
    fun confirmedFor(expectedDisplayId: String, expectedCredentialHash: String): MemoSync? {
        if (schema != 1 || displayId != expectedDisplayId || credentialHash != expectedCredentialHash) return null
        // A receipt claiming revision 3 with a revision-4 snapshot yields null.
        if (appliedRevision != snapshot.revision || snapshot.revision < 0) return null
        // A null snapshot displayId passes, but every memo must name this display; an empty memo
        // list passes.
        if (snapshot.displayId != null && snapshot.displayId != displayId) return null
        if (snapshot.memos.any { it.displayId != displayId }) return null
        return snapshot
    }
}
