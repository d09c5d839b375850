/*
 * Immutable screen-and-status selection for the board: edits return copies, query() builds the
 * request suffix, accepts() checks the server's echo, and includes() filters note groups locally.
 * memoBoardPrefetchWindow picks the notes whose images should load next, just past the visible groups.
 */
package app.lorsaza.memo

import java.net.URLEncoder

data class MemoBoardFilter(
    val screenIds: Set<String> = emptySet(),
    val status: MemoBoardStatus = MemoBoardStatus.ALL,
) {
    /**
     * An empty screen set means every screen, so this is the unfiltered state.
     */
    val isAll: Boolean get() = screenIds.isEmpty() && status == MemoBoardStatus.ALL
    fun toggleScreen(id: String) =
        copy(screenIds = if (id in screenIds) screenIds - id else screenIds + id)

    fun allScreens() = copy(screenIds = emptySet())
    fun retainingScreens(accessible: Set<String>) =
        copy(screenIds = screenIds.intersect(accessible))

    // echo가 없으면 전체 필터일 때만 받아들이고, 있으면 중복 없는 화면 목록과 상태가 일치해야 한다.
    fun accepts(echo: MemoBoardFilterEcho?, supported: Boolean = true) =
        if (!isAll && !supported) false
        else echo?.run {
            // A repeated screen fails here, e.g. [a, a] against {a}, because the list is longer
            // than its set.
            screenIds.size == screenIds.toSet().size &&
                screenIds.toSet() == this@MemoBoardFilter.screenIds &&
                this.status == this@MemoBoardFilter.status.wire
        } ?: isAll

    fun query(): String {
        val screens = if (screenIds.isEmpty()) ""
        else "&screenIds=${URLEncoder.encode(screenIds.sorted().joinToString(","), "UTF-8")}"
        return "&status=${status.wire}&imageVariants=board-v1$screens"
    }

    fun includes(group: List<MemoNote>): Boolean {
        // Notes on unselected screens are dropped first, so a group with none left fails even
        // under ALL.
        val visible = group.filter { screenIds.isEmpty() || it.displayId in screenIds }
        if (visible.isEmpty()) return false
        return when (status) {
            MemoBoardStatus.ALL -> true
            MemoBoardStatus.ON -> visible.any(MemoNote::isOn)
            MemoBoardStatus.OFF -> visible.none(MemoNote::isOn)
        }
    }
}

// 보이는 그룹들 바로 뒤에서 같은 개수만큼 그룹을 골라, 이미지가 있는 첫 메모를 돌려준다.
internal fun memoBoardPrefetchWindow(
    groups: List<List<MemoNote>>,
    visibleKeys: List<String>,
): List<MemoNote> {
    val seen = visibleKeys.toSet()
    // Groups are matched by the board key of their first note.
    val visible = groups.indices.filter { boardKey(groups[it].first()) in seen }
    if (visible.isEmpty()) return emptyList()
    // Visible indices 2, 3, 4 give groups 5, 6, 7; groups lacking an image are dropped.
    return groups.drop(visible.last() + 1)
        .take(visible.size)
        .mapNotNull { it.firstOrNull()?.takeIf { memo -> memo.imageHash != null } }
}
