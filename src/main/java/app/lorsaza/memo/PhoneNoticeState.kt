/*
 * Holds notice state that Compose can observe. show and clear each update message, visibility and
 * generation together, so readers recompose and can tell successive notices apart even when the
 * text repeats.
 */
package app.lorsaza.memo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class PhoneNoticeState {
    /** Text of the current notice; kept when the notice is hidden, reset by [clear]. */
    var message: String? by mutableStateOf(null)
        private set

    /**
     * The setter is internal, so code in this module can hide the notice without changing message
     * or generation.
     */
    var visible: Boolean by mutableStateOf(false)
        internal set

    /** Monotonic counter, changed only by [show] and [clear]. */
    var generation by mutableLongStateOf(0)
        private set

    /** Show [text] and bump [generation]. */
    fun show(text: String) {
        generation += 1
        message = text
        visible = true
    }

    /** Hide the notice, drop its text and bump [generation]. */
    fun clear() {
        generation += 1
        visible = false
        message = null
    }
}
