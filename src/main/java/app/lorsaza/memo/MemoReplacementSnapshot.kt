/*
 * Pairs a serializable memo snapshot with replacement metadata; validate confirms that metadata
 * matches the snapshot, id and room.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoReplacementSnapshot(
    val replacementId: String,
    val readinessVersion: Int,
    val snapshotRevision: Int,
    val settingsVersion: Int,
    val manifestHash: String,
    val requiredMediaHashes: List<String>,
    val snapshot: MemoSync,
    val restoration: MemoReplacementRestoration,
) {
    /**
     * Returns normally only when every condition holds; otherwise check throws
     * IllegalStateException.
     */
    fun validate(id: String, room: String) {
        // Hashes are compared as sets, so order and duplicates are ignored, yet the 1,000 cap
        // still counts duplicates; memos without an imageHash add nothing.
        check(
            replacementId == id &&
                snapshot.displayId == room &&
                snapshot.protocol == 2 &&
                snapshot.revision == snapshotRevision &&
                snapshot.settingsVersion == settingsVersion &&
                manifestHash.matches(Regex("[a-f0-9]{64}")) &&
                requiredMediaHashes.size <= 1_000 &&
                requiredMediaHashes.toSet() == snapshot.memos.mapNotNull { it.imageHash }.toSet() &&
                snapshot.memos.all { it.displayId == room }
        )
    }
}
