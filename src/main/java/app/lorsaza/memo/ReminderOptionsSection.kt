/*
 * Shows a collapsible group of reminder toggles for a memo draft. A text button flips the shared
 * expanded flag. While open, each toggle builds a changed copy of the draft and passes it, with
 * the editor, session, device and error state, to phoneAppEdit.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.ReminderOptionsSection(
    expanded: MutableState<Boolean>,
    draft: Editor,
    canEdit: Boolean,
    busy: MutableState<Boolean>,
    editorSession: MutableState<MemoEditorSession?>,
    session: MutableState<MemoSession?>,
    devicesLoaded: MutableState<Boolean>,
    devices: MutableState<List<MemoDisplay>>,
    error: MutableState<String?>,
) {
    // The button is disabled while busy is true, so the section cannot be opened or closed
    // mid-operation.
    TextButton(
        onClick = { expanded.value = !expanded.value },
        enabled = !busy.value,
        content = { ReminderOptionsButtonContent(expanded) },
    )
    if (expanded.value) {
        ReminderOption(
            tr("Mark as important", "标为重要"),
            draft.important,
            canEdit,
        ) { checked ->
            phoneAppEdit(
                editorSession,
                session,
                devicesLoaded,
                devices,
                error,
                draft.copy(important = checked),
            )
        }
        // Turning confirmation off also clears hideOnConfirmation, because false && anything is
        // false. Turning it on keeps the draft's current hide value.
        ReminderOption(
            tr("Ask for a ‘Got it’", "请求对方确认收到"),
            draft.askConfirmation,
            canEdit,
        ) { checked ->
            phoneAppEdit(
                editorSession,
                session,
                devicesLoaded,
                devices,
                error,
                draft.copy(
                    askConfirmation = checked,
                    hideOnConfirmation = checked && draft.hideOnConfirmation,
                ),
            )
        }
        // The hide option appears only while the draft asks for confirmation, which matches the
        // rule applied above.
        if (draft.askConfirmation) {
            ReminderOption(
                tr("Hide after ‘Got it’", "确认收到后隐藏"),
                draft.hideOnConfirmation,
                canEdit,
            ) { checked ->
                phoneAppEdit(
                    editorSession,
                    session,
                    devicesLoaded,
                    devices,
                    error,
                    draft.copy(hideOnConfirmation = checked),
                )
            }
        }
    }
}
