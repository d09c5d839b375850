/*
 * Draws the time-zone editor's single action button. While choosing is true it offers save;
 * otherwise it offers close.
 */
package app.lorsaza.memo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PhoneTimeZoneEditorButtons(
    private val save: (String?, Boolean?) -> Unit,
    private val selected: MutableState<String?>,
    private val busy: Boolean,
    private val room: MemoDisplay,
    private val close: () -> Unit,
    private val choosing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        if (choosing.value) {
            // save receives the selected zone and null for its Boolean argument. Because selected
            // is passed as a holder, its value is read at click time, not when the lambda is
            // remembered.
            val onSave: () -> Unit = remember(save, selected) {
                {
                    save.invoke(selected.value, null)
                }
            }
            // Save is disabled while busy, when nothing is selected, or when the selection equals
            // room.timeZone, so an unchanged zone cannot be saved.
            TextButton(
                onClick = onSave,
                enabled = !(
                    busy ||
                        selected.value == null ||
                        selected.value == room.timeZone
                    ),
            ) {
                Text(tr("Save", "保存"))
            }
        } else {
            TextButton(onClick = close, enabled = !busy) {
                Text(tr("Close", "关闭"))
            }
        }
    }
}
