/*
 * Resets the draft state, then loads the journal for a binding on the IO dispatcher and reports
 * any load failure through error.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openDraft(
    draftBinding: String?,
    draftLoadedFor: MutableState<String?>,
    draftJournal: MutableState<MemoDraftJournal?>,
    editorOpen: MutableState<Boolean>,
    draftStore: MemoDraftStore,
    error: MutableState<String?>,
) {
    // Cleared first, so a null binding leaves no journal, no loaded marker and a closed editor.
    draftLoadedFor.value = null
    draftJournal.value = null
    editorOpen.value = false
    if (draftBinding == null) return
    try {
        draftJournal.value = withContext(Dispatchers.IO) { loadDraftJournal(draftStore, draftBinding) }
    } catch (exception: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of showing the failure message.
        throw exception
    } catch (exception: Exception) {
        error.value = tr("This phone couldn’t open your saved Memo.", "这部手机暂时无法打开已保存的 Memo。")
    }
    // Set even after a failed load, leaving the journal null.
    draftLoadedFor.value = draftBinding
}
