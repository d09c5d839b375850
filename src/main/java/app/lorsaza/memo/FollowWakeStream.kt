/*
 * Follows the wake stream for a token and publishes its updates into the shared wake flow.
 */
package app.lorsaza.memo

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The revision lambda reads the ref when called, so later acknowledgements are seen; null falls
 * back to next.revision.
 */
internal suspend fun followWakeStream(
    stream: MemoWakeStream,
    token: String,
    wake: MutableStateFlow<MemoWakeState>,
    acknowledgedRevision: Ref.ObjectRef<Int?>,
    next: MemoSync,
) { stream.follow(token, { acknowledgedRevision.element ?: next.revision }, wake) }
