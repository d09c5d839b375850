/*
 * Wraps the back-from-editor navigation as a no-argument function object that holds the screen's
 * state holders.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class MemoPhoneBackFromEditorAction(private val editorSession: MutableState<MemoEditorSession?>, private val session: MutableState<MemoSession?>, private val devicesLoaded: MutableState<Boolean>, private val devices: MutableState<List<MemoDisplay>>, private val photoViewer: MutableState<Boolean>, private val detailsId: MutableState<String?>, private val page: MutableIntState, private val error: MutableState<String?>) : () -> Unit {
    /**
     * Each call passes the eight held states to backFromEditor unchanged, so this object can serve
     * as any () -> Unit callback.
     */
    override fun invoke() {
        backFromEditor(editorSession, session, devicesLoaded, devices, photoViewer, detailsId, page, error)
    }
}
