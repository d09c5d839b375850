/*
 * Draws the schedule part of the memo editor: start and end pickers, a repeat dropdown and an
 * optional zone caption. Every edit copies the current draft with one schedule field changed and
 * passes that copy to phoneAppEdit, together with the shared journal, device, error, store and
 * write-counter state. The picker keeps no draft state of its own, only whether the repeat menu is
 * open.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import kotlinx.coroutines.CoroutineScope

/**
 * Receives the draft and all the shared state only to forward them to phoneAppEdit; the values
 * shown are read from draft again on each recomposition.
 */
@Composable
private fun ColumnScope.PhoneAppSchedulePicker(
    draft: Editor,
    activity: MainActivity,
    draftBinding: String,
    draftStore: MemoDraftStore,
    scope: CoroutineScope,
    zone: String,
    draftJournal: MutableState<MemoDraftJournal>,
    draftLoadedFor: MutableState<String>,
    devices: MutableState<List<MemoDisplay>>,
    error: MutableState<String>,
    draftWrite: MutableLongState,
    providers: MutableState<MemoProviders>,
) {
    Text(tr("Schedule", "排程"), style = MaterialTheme.typography.titleMedium)
    // The start field opens pickSchedule with the current start and allDay flag; its callback
    // builds a copy of draft in which only startLocal changes.
    MemoScheduleField(
        tr("Starts", "开始"),
        memoDateLabel(draft.schedule.startLocal, draft.schedule.allDay),
        onPick = {
            pickSchedule(MemoLanguage.context(activity), draft.schedule.startLocal, draft.schedule.allDay) { value ->
                phoneAppEdit(
                    draftJournal,
                    draftBinding,
                    draftLoadedFor,
                    devices,
                    error,
                    draftStore,
                    scope,
                    draftWrite,
                    draft.copy(schedule = draft.schedule.copy(startLocal = value)),
                )
            }
        },
    )
    // Same flow as the start field, but the copy changes only endLocal.
    MemoScheduleField(
        tr("Ends", "结束"),
        memoDateLabel(draft.schedule.endLocal, draft.schedule.allDay),
        onPick = {
            pickSchedule(MemoLanguage.context(activity), draft.schedule.endLocal, draft.schedule.allDay) { value ->
                phoneAppEdit(
                    draftJournal,
                    draftBinding,
                    draftLoadedFor,
                    devices,
                    error,
                    draftStore,
                    scope,
                    draftWrite,
                    draft.copy(schedule = draft.schedule.copy(endLocal = value)),
                )
            }
        },
    )
    // Weekday/weekend repeats are offered only when the provider and every selected display support them.
    val weekdaysAllowed = providers.value.memoWeekdaySchedules &&
        draft.displayIds.isNotEmpty() &&
        draft.displayIds.all { id ->
            devices.value.any { it.id == id && it.memoWeekdaySchedules }
        }
    // buildMap keeps insertion order, so the menu lists options in the order they are put here,
    // and the keys are the stored repeat codes.
    val options =
        buildMap {
            put("none", tr("Never", "不重复"))
            put("daily", tr("Daily", "每天"))
            // A draft already set to weekdays keeps this option even when weekdaysAllowed is
            // false, for example after a display without support is selected, so its label still
            // resolves and the choice stays visible.
            if (weekdaysAllowed || draft.schedule.repeat == "weekdays") put("weekdays", tr("Weekdays", "工作日"))
            if (weekdaysAllowed || draft.schedule.repeat == "weekends") put("weekends", tr("Weekends", "周末"))
            put("weekly", tr("Weekly", "每周"))
            put("monthly", tr("Monthly", "每月"))
        }
    // Keyed on draft.id, so the menu's open flag resets to closed when a different draft is shown.
    var open by remember(draft.id) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // An unknown repeat code falls back to the Never label instead of failing the lookup.
        val label = options[draft.schedule.repeat] ?: options.getValue("none")
        // until is ignored for non-repeating drafts, so a leftover stop date never appears next to
        // Never.
        val stopAt = if (draft.schedule.repeat == "none") null else draft.schedule.until
        // The stop date is formatted as an all-day value at midnight, giving text such as Weekly ·
        // followed by the date label; with no stop date only the label shows.
        val text = stopAt?.let { "$label · ${memoDateLabel("${it}T00:00", true)}" } ?: label
        MemoScheduleField(tr("Repeat", "重复"), text, false, onPick = { open = true })
        DropdownMenu(open, onDismissRequest = { open = false }) {
            // Choosing Never also clears until, matching the display rule above; every other
            // choice keeps the existing stop date.
            options.forEach { (value, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        open = false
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
                                    repeat = value,
                                    until = if (value == "none") null else draft.schedule.until,
                                ),
                            ),
                        )
                    },
                )
            }
        }
    }
    // The zone caption appears only when a non-empty zone string is given.
    if (zone.isNotEmpty()) {
        Text(zone, color = secondaryInk, style = MaterialTheme.typography.bodySmall)
    }
}
