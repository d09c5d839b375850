/*
 * Chooses which active memo occurrence a display shows and renders it with an optional slide or
 * fade. memoActiveDisplayFrames narrows a sync snapshot to memo/occurrence pairs that are due,
 * have their image available, are not past their retention time and are not hidden by
 * acknowledgement. The selection helpers choose an id from those pairs, and MemoDisplayPlayback
 * turns a MemoPlaybackKey back into a pair for one display. A key combines display id, memo id and
 * occurrence start, so each new occurrence of a memo counts as a different frame.
 */
package app.lorsaza.memo

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

fun memoPlaybackKey(frame: Pair<MemoNote, Occurrence>): MemoPlaybackKey {
    val (memo, occurrence) = frame
    return MemoPlaybackKey(memo.displayId, memo.id, occurrence.start)
}

/**
 * The order of preference is an arriving id that is active, then the current id if it is still
 * active, then the first important memo, then the first active memo; the result is null when
 * nothing is active.
 */
fun memoSelectedPlaybackId(
    active: List<Pair<MemoNote, Occurrence>>,
    currentId: String?,
    arrivingId: String? = null
): String? {
    val activeIds = active.map { it.first.id }
    val arriving = arrivingId?.takeIf { it in activeIds }
    if (arriving != null) return arriving
    return currentId?.takeIf { it in activeIds }
        ?: active.firstOrNull { it.first.important }?.first?.id
        ?: activeIds.firstOrNull()
}

/**
 * The index wraps both ways: with ids [a, b, c], shown c and offset 1, floorMod(3, 3) gives 0, so
 * a is chosen; an unknown shown id starts from index 0.
 */
fun memoMovePlaybackId(activeIds: List<String>, shownId: String?, offset: Int): String? {
    if (activeIds.isEmpty()) return null
    val index = activeIds.indexOf(shownId).coerceAtLeast(0)
    val next = Math.floorMod(index + offset, activeIds.size)
    return activeIds[next]
}

fun memoActiveDisplayFrames(
    snapshot: MemoSync?,
    at: Long,
    available: Set<String>,
    retainedUntil: Map<String, Long>,
    acknowledged: (MemoNote, Long) -> Boolean
): List<Pair<MemoNote, Occurrence>> {
    val sync = snapshot ?: return emptyList()
    // Nothing is shown while the local clock lags the server by more than a minute.
    if (at < sync.serverTime - 60_000) return emptyList()
    // Using the later of the two clocks means a local clock that lags by less than a minute is
    // evaluated at server time.
    val evaluationTime = maxOf(at, sync.serverTime)
    return sync.memos.mapNotNull { memo ->
        val retained = retainedUntil[memoReplicaKey(memo)]
        // A memo is dropped once the evaluation time reaches the retained-until time for its
        // replica key.
        if (retained != null && evaluationTime >= retained) return@mapNotNull null
        val imageReady = memo.imageHash == null || memo.imageHash in available
        if (!imageReady) return@mapNotNull null
        // If a schedule throws while being evaluated, only that memo is dropped, not the whole
        // list.
        runCatching {
            val occurrence = memo.schedule.active(evaluationTime)
                ?.takeUnless { memo.hideOnConfirmation && acknowledged(memo, it.start) }
                ?: return@runCatching null
            memo to occurrence
        }.getOrNull()
    }
}

fun memoResolvePlaybackFrame(
    requested: MemoPlaybackKey?,
    selected: MemoPlaybackKey?,
    active: List<Pair<MemoNote, Occurrence>>,
    displayId: String?
): Pair<MemoNote, Occurrence>? {
    val scoped = active.filter { (memo, _) -> memo.displayId == displayId }
    // Falls back from the requested key to the selected key to the display's first frame, so it
    // returns null only when the display has no active frames.
    return scoped.firstOrNull { memoPlaybackKey(it) == requested }
        ?: scoped.firstOrNull { memoPlaybackKey(it) == selected }
        ?: scoped.firstOrNull()
}

fun memoPlaybackCanAnimate(
    previous: MemoPlaybackKey?,
    selected: MemoPlaybackKey?,
    active: List<Pair<MemoNote, Occurrence>>,
    displayId: String?
): Boolean =
    previous != null && selected != null && active.any { (memo, occurrence) ->
        memo.displayId == displayId && memoPlaybackKey(memo to occurrence) == previous
    }

@Composable
fun MemoDisplayPlayback(
    active: List<Pair<MemoNote, Occurrence>>,
    selected: MemoPlaybackKey?,
    displayId: String?,
    transition: String,
    instant: Boolean,
    content: @Composable (Pair<MemoNote, Occurrence>?) -> Unit
) {
    // Key shown in the last composition; transitions only animate while it is still active.
    val previous = remember(displayId) { mutableStateOf<MemoPlaybackKey?>(null) }
    // This is read before the SideEffect overwrites previous, so it compares against the prior
    // composition's key; the first composition and a displayId change leave previous null and show
    // no animation.
    val canAnimate = memoPlaybackCanAnimate(previous.value, selected, active, displayId)
    SideEffect { previous.value = selected }
    // During a transition the outgoing key is resolved too, and it falls back to the selected or
    // first frame once it is no longer active.
    val resolved = @Composable { key: MemoPlaybackKey? ->
        content(memoResolvePlaybackFrame(key, selected, active, displayId))
    }
    // instant forces the branch without animation, and an unrecognised transition name also
    // renders without animation.
    when (if (instant) "None" else transition) {
        "Slide" -> AnimatedContent(
            targetState = selected,
            transitionSpec = {
                if (!canAnimate) EnterTransition.None togetherWith ExitTransition.None
                else slideInHorizontally(animationSpec = tween(330)) { it } togetherWith
                    slideOutHorizontally(animationSpec = tween(330)) { -it }
            },
            label = "memo slide"
        ) { key -> resolved(key) }
        "Fade" -> Crossfade(
            targetState = selected,
            animationSpec = tween(if (canAnimate) 280 else 0),
            label = "memo fade"
        ) { key -> resolved(key) }
        else -> resolved(selected)
    }
}

/**
 * For example, count 2, interval 5, playing and not paused gives true; a count of 1 or an interval
 * of 0 gives false.
 */
fun memoPlaybackCanAutoAdvance(
    count: Int,
    interval: Int,
    playing: Boolean,
    paused: Boolean
): Boolean = playing && !paused && interval > 0 && count > 1
