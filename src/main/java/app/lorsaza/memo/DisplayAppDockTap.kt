/*
 * Handles single taps on a pointer-input surface by either dismissing the text size picker or
 * flipping the shared dock flag, and counts every tap in a shared signal.
 */
package app.lorsaza.memo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DisplayAppDockTap(
    private val showTextSizes: MutableState<Boolean>,
    private val dockSignal: MutableIntState,
    private val dock: MutableState<Boolean>,
) {
    suspend fun PointerInputScope.invoke() {
        // A tap closes the text size picker if it is open, otherwise it toggles the dock.
        detectTapGestures(onTap = {
            if (showTextSizes.value) {
                showTextSizes.value = false
                // dockSignal is incremented in both branches, so observers see each tap even when
                // dock itself does not change.
                dockSignal.intValue++
            } else {
                dock.value = !dock.value
                dockSignal.intValue++
            }
        })
    }
}
