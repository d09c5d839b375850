/*
 * Lays out four text buttons in a Column, each of which only writes to state the caller hoists, so
 * the caller decides what each flag or index change shows.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.PhoneIslandButtons(
    textSizeDialogState: MutableState<Boolean>,
    phoneMemoSizeState: MutableIntState,
    chooseLanguageState: MutableState<Boolean>,
    introductionState: MutableIntState,
    errorState: MutableState<String?>,
    reminderSettingsState: MutableState<Boolean>,
) {
    TextButton(
            onClick = remember { { textSizeDialogState.value = true } },
            content = { TextSizeLabel(phoneMemoSizeState) },
        )
    TextButton(
            onClick = remember { { chooseLanguageState.value = true } },
            content = { Text(tr("Language", "语言")) },
        )
    TextButton(
            onClick = remember { { introductionState.intValue = 0 } },
            content = { Text(tr("Introduction", "功能介绍")) },
        )
    TextButton(
            onClick = remember { {
                // Clears any earlier error message in the same click that raises the reminder
                // settings flag.
                errorState.value = null
                reminderSettingsState.value = true
            } },
            content = { Text(tr("Reminders", "提醒设置")) },
        )
}
