/*
 * Renders the "Send to" target picker for a memo draft inside the caller's column. In group mode
 * the user can tick several non-editor displays; otherwise they pick one display by radio button.
 * Each change builds a new copy of the draft and hands it, together with the held session,
 * device-list and error states, to phoneAppEdit; nothing here changes the draft directly. After
 * the rows, a note appears when the chosen displays span more than one time zone.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

/**
 * The state holders are only passed through to phoneAppEdit; this class reads devicesState but
 * never writes any of them.
 */
internal class SendToPanel(
    private val roomChoices: List<MemoDisplay>,
    private val groupSelection: Boolean,
    private val draft: Editor,
    private val canEdit: Boolean,
    private val editorSessionState: MutableState<MemoEditorSession?>,
    private val sessionState: MutableState<MemoSession?>,
    private val devicesLoadedState: MutableState<Boolean>,
    private val devicesState: MutableState<List<MemoDisplay>>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) =
        with(columnScope) {
        Text(tr("Send to", "发送至"))
        roomChoices.forEach { display ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Editor-role displays get a radio button even in group mode, so choosing one
                // replaces the whole selection instead of joining it.
                if (groupSelection && display.role != "editor") {
                    val selected = display.id in draft.displayIds
                    // The first remaining selected id becomes the anchor displayId. Unchecking A
                    // from [A, B] makes B the anchor and clears the stored time zone. Unchecking
                    // the last box leaves an empty list, so the old displayId stays as the anchor.
                    Checkbox(
                        checked = selected,
                        onCheckedChange = { checked ->
                            val selectedIds = if (checked) {
                                draft.displayIds + display.id
                            } else {
                                draft.displayIds - display.id
                            }
                            val anchor = selectedIds.firstOrNull() ?: draft.displayId
                            phoneAppEdit(editorSessionState, sessionState, devicesLoadedState, devicesState, errorState,
                                draft.copy(
                                    displayId = anchor,
                                    displayIds = selectedIds,
                                    schedule = draft.schedule.copy(
                                        // The stored time zone belongs to the anchor display; it is
                                        // cleared when the anchor changes.
                                        timeZone = if (anchor == draft.displayId) draft.schedule.timeZone else "",
                                    ),
                                    sharedRoom = false,
                                ))
                        },
                        enabled = canEdit,
                    )
                } else {
                    // A radio choice always narrows displayIds to that one id. sharedRoom is true
                    // only for editor-role displays. Reselecting the current display keeps its
                    // stored time zone.
                    RadioButton(
                        selected = display.id == draft.displayId,
                        onClick = {
                            phoneAppEdit(editorSessionState, sessionState, devicesLoadedState, devicesState, errorState,
                                draft.copy(
                                    displayId = display.id,
                                    displayIds = listOf(display.id),
                                    schedule = draft.schedule.copy(
                                        timeZone = if (display.id == draft.displayId) draft.schedule.timeZone else "",
                                    ),
                                    sharedRoom = display.role == "editor",
                                ))
                        },
                        enabled = canEdit,
                    )
                }
                Column {
                    Text(display.name)
                    Text(
                        text = display.timeZone,
                        color = SecondaryInk,
                    )
                }
            }
        }
        // Zones come from devicesState, not roomChoices, so selected ids missing from the loaded
        // device list are ignored. Two displays sharing a zone collapse to one entry and show no
        // note.
        val zones = devicesState.value
            .filter { it.id in draft.displayIds }
            .map { it.timeZone }
            .distinct()
        if (zones.size > 1) {
            Text(
                tr(
                    "Each screen uses its own local time.",
                    "每台屏幕使用其当地时间。",
                ),
                color = SecondaryInk,
            )
        }
        }
}
