/*
 * Builds a details request for a selected note and its group, fetches the server's current state,
 * and merges it back into the local note list. The request records the versions known locally; the
 * fetched snapshot carries that request along, so the merge can reject stale responses. Extensions
 * on MemoNote map its status and sync flags to a delivery state.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.jsonObject

internal fun MemoNote.hasGotIt(): Boolean =
    askConfirmation && acknowledgedFor != null

internal fun MemoNote.phoneDeliveryState(): MemoPhoneDeliveryState =
    when {
        status == "expired" -> MemoPhoneDeliveryState.OFF
        // An unsynced note shows WAITING unless it is expired; technicalSynced, when non-null,
        // takes precedence over synced.
        !(technicalSynced ?: synced) -> MemoPhoneDeliveryState.WAITING
        status == "active" -> MemoPhoneDeliveryState.ON
        status == "scheduled" -> MemoPhoneDeliveryState.SCHEDULED
        else -> MemoPhoneDeliveryState.WAITING
    }

internal fun memoPhoneDeliveryRequest(notes: List<MemoNote>, detailsId: String?): MemoPhoneDeliveryRequest? {
    val note = notes.firstOrNull { it.id == detailsId } ?: return null
    // A grouped note sends every local member of its group, so the merge can later drop members
    // the server no longer lists.
    val targets = note.groupId?.let { groupId ->
        notes.filter { it.groupId == groupId }
    } ?: listOf(note)
    return MemoPhoneDeliveryRequest(
        noteId = note.id,
        groupId = note.groupId,
        knownVersions = targets.associate { it.id to it.version },
    )
}

internal suspend fun MemoClient.phoneDeliveryDetails(
    token: String,
    request: MemoPhoneDeliveryRequest,
): MemoPhoneDeliverySnapshot {
    val body = response(request.path, "GET", null, token)
    val data = json.parseToJsonElement(String(body, Charsets.UTF_8)).jsonObject.getValue("data")
    return if (request.groupId == null) {
        MemoPhoneDeliverySnapshot(
            request = request,
            notes = listOf(json.decodeFromJsonElement(MemoNote.serializer(), data)),
        )
    } else {
        val group = json.decodeFromJsonElement(
            MemoPhoneDeliveryGroup.serializer(),
            data,
        )
        // Throws IllegalStateException when the server answers for a different group than the one
        // requested.
        check(group.id == request.groupId) { "Memo delivery response has the wrong group" }
        MemoPhoneDeliverySnapshot(
            request = request,
            notes = group.targets,
            groupVersion = group.version,
        )
    }
}

internal fun memoPhoneMergeDeliveryDetails(
    current: List<MemoNote>,
    snapshot: MemoPhoneDeliverySnapshot,
): List<MemoNote> {
    val request = snapshot.request
    val origin = current.firstOrNull { it.id == request.noteId }
    if (origin == null || !request.contains(origin)) return current

    val localTargets = current.filter(request::contains)
    // Highest version seen at request time or now; e.g. known 3 and local 5 give 5, so a response
    // with group version 4 is ignored.
    val newestKnownVersion = maxOf(
        request.knownVersions.values.maxOrNull() ?: 0,
        localTargets.maxOfOrNull(MemoNote::version) ?: 0,
    )
    if (snapshot.groupVersion != null && snapshot.groupVersion < newestKnownVersion) {
        return current
    }

    val remote = snapshot.notes.associateBy(MemoNote::id)
    return current.mapNotNull { item ->
        if (!request.contains(item)) return@mapNotNull item
        val result = remote[item.id]
        if (result != null) {
            val expectedVersion = maxOf(item.version, request.knownVersions[item.id] ?: 0)
            // A note older than the local copy or the version known at request time is discarded,
            // and the local note is kept.
            if (result.version < expectedVersion) return@mapNotNull item
            return@mapNotNull result.copy(
                imageVariants = result.imageVariants ?: item.imageVariants.takeIf {
                    result.imageHash != null && result.imageHash == item.imageHash
                },
            )
        }
        // A missing note is kept for single-note requests or when it was not in the request; a
        // group member known at request time but absent remotely is dropped.
        if (request.groupId == null || !request.knownVersions.containsKey(item.id)) {
            item
        } else {
            null
        }
    }
}
