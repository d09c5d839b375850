/*
 * Labels the resume button by draft state: with no pending send it resumes editing, otherwise it
 * resumes sending.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ResumeButtonLabel(saved: MemoDraftJournal) {
    Text(
        text = if (saved.pending == null) {
            tr("Resume Memo", "继续编辑 Memo")
        } else {
            tr("Resume send", "继续发送")
        }
    )
}
