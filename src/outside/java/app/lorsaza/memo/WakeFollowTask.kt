/*
 * Follows the wake stream for the token into the wake flow. The revision is read lazily: the
 * acknowledged revision if set, else next.revision.
 */
package app.lorsaza.memo

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow

private suspend fun wakeFollowTask(
    stream: MemoWakeStream,
    token: String,
    wake: MutableStateFlow<MemoWakeState>,
    acknowledgedRevision: Ref.ObjectRef<Int?>,
    next: MemoSync
) {
    stream.follow(token, { acknowledgedRevision.element ?: next.revision }, wake)
}
