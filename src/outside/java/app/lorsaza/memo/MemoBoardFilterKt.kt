/*
 * Picks the notes whose images should load next, just past the visible groups.
 */
@file:JvmName("MemoBoardFilterKt")

package app.lorsaza.memo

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
