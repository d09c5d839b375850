/*
 * Renders a dropdown item for each entry of the repeats map, labelled with its value. Clicking an
 * item hands phoneAppEdit the shared state holders and a draft copy with the clicked repeat key
 * and customRepeat cleared, then hides the menu.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.RepeatDropdownItems(
  repeats: Map<String, String>,
  draft: Editor,
  draftBinding: String,
  draftStore: MemoDraftStore,
  scope: CoroutineScope,
  showRepeats: MutableState<Boolean>,
  draftJournal: MutableState<MemoDraftJournal?>,
  draftLoadedFor: MutableState<String?>,
  devices: MutableState<List<MemoDisplay>>,
  error: MutableState<String?>,
  draftWrite: MutableLongState,
) {

  fun onRepeatClicked(key: String) {
    // Clicking the repeat already set skips the edit.
    if (key != draft.schedule.repeat) {
      phoneAppEdit(
        draftJournal,
        draftBinding,
        draftLoadedFor,
        devices,
        error,
        draftStore,
        scope,
        draftWrite,
        draft.copy(
          schedule = draft.schedule.copy(
            repeat = key,
            // A non-repeating memo has no end date.
            until = if (key == "none") null else draft.schedule.until,
            customRepeat = false,
          ),
        ),
      )

    }
    // Runs whether or not an edit was made.
    showRepeats.value = false
  }

  // The click lambda is remembered per key and the listed inputs, so it is rebuilt only when one
  // of those changes.
  repeats.forEach { (key, value) ->
    val onClick = remember(key, draft, draftBinding, draftStore, scope, showRepeats) { { onRepeatClicked(key) }}
    DropdownMenuItem(text = { Text(value) }, onClick = onClick)
  }
}
