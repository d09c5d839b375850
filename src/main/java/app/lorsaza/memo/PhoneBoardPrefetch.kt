/*
 * After a 100 ms delay, passes the window memoBoardPrefetchWindow builds from lists and visible
 * keys, with thumbPixels, to prefetch.
 */
package app.lorsaza.memo

import kotlinx.coroutines.delay

internal suspend fun phoneBoardPrefetch(
    visibleKeys: List<String>,
    lists: List<List<MemoNote>>,
    thumbPixels: Int,
    prefetch: suspend (List<MemoNote>, Int) -> Unit,
) {
    // Short debounce, then prefetch the window around the visible keys.
    delay(100)
    prefetch(memoBoardPrefetchWindow(lists, visibleKeys), thumbPixels)
}
