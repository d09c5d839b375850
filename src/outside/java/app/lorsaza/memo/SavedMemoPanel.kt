/*
 * Shows a saved draft journal as a title, an optional text preview and a row with two buttons. The
 * title and the resume label both switch on whether saved.pending is null. The buttons only write
 * to the passed-in MutableState flags, so opening the editor or discarding happens wherever those
 * flags are read.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SavedMemoPanel(
    saved: MemoDraftJournal,
    editorOpen: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    discardDraft: MutableState<Boolean>
) {
    Text(
        text = if (saved.pending == null) tr("Saved Memo", "已保存的 Memo") else tr("Memo waiting to send", "待发送的 Memo"),
        style = MaterialTheme.typography.titleMedium
    )
    // Blank or whitespace-only text shows no preview, and longer text is cut at two lines.
    if (saved.draft.text.isNotBlank()) {
        Text(saved.draft.text, color = secondaryInk, fontFamily = FontFamily.SansSerif, maxLines = 2)
    }
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Resuming also clears any earlier error message.
        TextButton(
            onClick = {
                editorOpen.value = true
                error.value = null
            },
            enabled = !busy.value
        ) {
            ResumeButtonLabel(saved)
        }
        // Discard only sets discardDraft true, and both buttons stay disabled while busy is true.
        TextButton(onClick = { discardDraft.value = true }, enabled = !busy.value) {
            Text(tr("Discard", "删除"))
        }
    }
}
