/*
 * Names one memo, or a whole group when groupId is set; path and contains both switch on that
 * choice.
 */
package app.lorsaza.memo

internal data class MemoPhoneDeliveryRequest(val noteId: String, val groupId: String?, val knownVersions: Map<String, Int>) {
    val path: String get() = groupId?.let { "memo-groups/$it" } ?: "memos/$noteId"
    fun contains(note: MemoNote): Boolean = if (groupId == null) note.id == noteId else note.groupId == groupId
}
