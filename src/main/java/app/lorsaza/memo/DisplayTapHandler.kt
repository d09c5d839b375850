/*
 * Runs detectTapGestures with an empty onTap on the given pointer-input scope, suspending for as
 * long as that gesture coroutine stays active.
 */
package app.lorsaza.memo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Detects taps and ignores them, so they are not handled by the content below.
 */
private object DisplayTapHandler {
    suspend operator fun invoke(scope: PointerInputScope) = scope.detectTapGestures(
        onTap = { }
    )
}
