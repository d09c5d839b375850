/*
 * Draws a Done button that closes the memo-target chooser. It is enabled only when the draft holds
 * at least one display id.
 */
package app.lorsaza.memo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MemoTargetsDoneButton(draft: Editor, chooseMemoTargets: MutableState<Boolean>) {
    TextButton({ chooseMemoTargets.value = false },
        enabled = draft.displayIds.isNotEmpty()) {
        Text("Done")
    }
}
