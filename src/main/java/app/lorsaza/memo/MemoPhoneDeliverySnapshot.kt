/*
 * Validates a delivery response against its request on construction; any broken rule throws
 * IllegalArgumentException.
 */
package app.lorsaza.memo

internal data class MemoPhoneDeliverySnapshot(val request: MemoPhoneDeliveryRequest, val notes: List<MemoNote>, val groupVersion: Int? = null) {
    init {
        require(notes.map { it.id }.distinct().size == notes.size) { "Duplicate Memo delivery identity" }
        // Empty lists pass here; a single-memo request still needs exactly one note, but a group
        // may be empty.
        require(notes.isEmpty() || notes.all(request::contains)) { "Memo delivery response has the wrong identity" }
        if (request.groupId == null) require(notes.size == 1) { "Expected one Memo delivery" } else require(groupVersion != null && groupVersion > 0) { "Expected a versioned Memo group" }
    }
}
