/*
 * Wraps close over the form, password and visibility states as a deferred callback.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

private fun memoWifiCloseAction(
    openForm: MutableState<Boolean>,
    password: MutableState<String>,
    visible: MutableState<Boolean>
): () -> Unit = { close(openForm, password, visible) }
