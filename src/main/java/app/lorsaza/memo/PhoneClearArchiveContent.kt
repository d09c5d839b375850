/*
 * Cancel button that dismisses the archive prompt by clearing its target, pending attempt and
 * error.
 */
package app.lorsaza.memo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PhoneClearArchiveContent(
    archive: MutableState<MemoNote?>,
    archiveAttempt: MutableState<MemoArchiveAttempt?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    TextButton(
        {
            // All three are reset together so that no stale attempt or message survives, and the
            // button stays disabled while busy.
            archive.value = null
            archiveAttempt.value = null
            error.value = null
        },
        enabled = !busy.value
    ) { Text(Phone.cancel) }
}
