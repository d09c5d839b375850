/*
 * Archives a memo, or every memo of its group, at the version the board showed. The attempt is
 * kept until the server answers, so a retry after a lost connection repeats the same request id.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jallador.core.ApiException
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun archiveMemo(
    note: MemoNote,
    client: MemoClient,
    session: MutableState<MemoSession?>,
    accountGeneration: MutableLongState,
    archive: MutableState<MemoNote?>,
    archiveAttempt: MutableState<MemoArchiveAttempt?>,
    boardRevision: MutableLongState,
    withdrawalStatus: PhoneNoticeState,
) {
    val token = session.value?.accessToken ?: return
    val generation = accountGeneration.longValue
    val attempt = archiveAttempt.value ?: MemoArchiveAttempt(
        note.groupId?.let { "memo-groups/$it/archive" } ?: "memos/${note.id}/archive",
        UUID.randomUUID().toString(),
        note.version,
    ).also { archiveAttempt.value = it }
    val body = buildJsonObject {
        put("requestId", attempt.requestId)
        put("expectedVersion", attempt.expectedVersion)
    }
    val result = try {
        client.call<MemoArchiveResult>(attempt.path, "POST", body, token)
    } catch (e: ApiException) {
        // A refusal (the memo changed, say) ends this attempt; the next try is a new request.
        archiveAttempt.value = null
        throw e
    }
    if (generation != accountGeneration.longValue) return
    check(result.archived)
    archive.value = null
    archiveAttempt.value = null
    boardRevision.longValue += 1
    withdrawalStatus.show(tr("Memo archived.", "Memo 已归档。"))
}
