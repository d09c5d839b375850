/*
 * Builds the schedule part of a memo editor inside a Compose column: start and end pickers, a
 * repeat dropdown, an optional repeat end date with a clear button, and an all-day note. Every
 * edit copies the draft with one schedule field replaced and passes it to phoneAppEdit, along with
 * the shared editor, session, device and error states. The section keeps no schedule state of its
 * own, only whether the repeat menu is open. Which repeat choices appear depends on what the
 * providers and the selected displays support.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.LocalDateTime

internal class ScheduleSection(
    private val zone: String,
    draft: Editor,
    private val activity: MainActivity,
    editorSession: androidx.compose.runtime.MutableState<MemoEditorSession?>,
    session: androidx.compose.runtime.MutableState<MemoSession?>,
    devicesLoaded: androidx.compose.runtime.MutableState<Boolean>,
    devices: androidx.compose.runtime.MutableState<List<MemoDisplay>>,
    error: androidx.compose.runtime.MutableState<String?>,
    providers: androidx.compose.runtime.MutableState<MemoProviders>
) {
    /**
     * These are the same MutableState objects the caller passed in, so edits through phoneAppEdit
     * reach the caller's state rather than local copies.
     */
    val draft = draft; val editorSession = editorSession; val session = session
    val devicesLoaded = devicesLoaded; val devices = devices; val error = error
    val providers = providers
    @Composable
    operator fun ColumnScope.invoke() {
        PhoneSectionLabel(tr("Schedule", "排程"))
      if (zone.isNotEmpty()) {
        Text(zone, style = MaterialTheme.typography.bodySmall, color = SecondaryInk)
      }
      MemoScheduleField(tr("Starts", "开始"), memoDateLabel(draft.schedule.startLocal, draft.schedule.allDay), onClick = {
        pickSchedule(MemoLanguage.context(activity), draft.schedule.startLocal, draft.schedule.allDay) {
          // A new start, and likewise a new end, also sets notified back to false.
          phoneAppEdit(editorSession, session, devicesLoaded, devices, error, draft.copy(schedule = draft.schedule.copy(
            startLocal = it,
            notified = false
          )))
        }
      })
      MemoScheduleField(tr("Ends", "结束"), memoDateLabel(draft.schedule.endLocal, draft.schedule.allDay), onClick = {
        pickSchedule(MemoLanguage.context(activity), draft.schedule.endLocal, draft.schedule.allDay) {
          phoneAppEdit(editorSession, session, devicesLoaded, devices, error, draft.copy(schedule = draft.schedule.copy(
            endLocal = it,
            notified = false
          )))
        }
      })
      // Weekday/weekend repeats are offered only when every selected display supports them
      val canWeekdays = providers.value.memoWeekdaySchedules &&
          draft.displayIds.isNotEmpty() &&
          draft.displayIds.all { id -> devices.value.any { it.id == id && it.memoWeekdaySchedules } }
      // A linked map keeps insertion order, which becomes the menu order: none, daily, the
      // optional weekdays and weekends, then weekly and monthly.
      val repeatOptions = linkedMapOf(
        "none" to tr("Never", "不重复"),
        "daily" to tr("Daily", "每天"),
      )
      // A draft that already repeats on weekdays keeps that entry even when a selected display
      // lacks support, so its label still resolves and it stays selectable.
      if (canWeekdays || draft.schedule.repeat == "weekdays") {
        repeatOptions["weekdays"] = tr("Weekdays", "工作日")
      }
      if (canWeekdays || draft.schedule.repeat == "weekends") {
        repeatOptions["weekends"] = tr("Weekends", "周末")
      }
      repeatOptions["weekly"] = tr("Weekly", "每周")
      repeatOptions["monthly"] = tr("Monthly", "每月")
      // Keyed on draft.id, so the open flag starts closed again when a different memo is shown.
      var repeatMenuOpen by remember(draft.id) { mutableStateOf(false) }
      Box {
        MemoScheduleField(
          label = tr("Repeat", "重复"),
          value = (repeatOptions[draft.schedule.repeat] ?: repeatOptions.getValue("none")).let { label ->
            draft.schedule.until?.takeIf { draft.schedule.repeat != "none" }?.let { "$label · ${memoDateLabel("${it}T00:00", true)}" } ?: label
          },
          false,
          onClick = { repeatMenuOpen = true },
        )
        DropdownMenu(expanded = repeatMenuOpen, onDismissRequest = { repeatMenuOpen = false }) {
          repeatOptions.forEach { (value, text) ->
            DropdownMenuItem(
              enabled = true,
              text = { Text(text) },
              onClick = {
                repeatMenuOpen = false
                phoneAppEdit(editorSession, session, devicesLoaded, devices, error, draft.copy(schedule = draft.schedule.copy(repeat = value)))
              },
            )
          }
        }
      }
      // Changing repeat back to none leaves until in the draft and only hides it here.
      if (draft.schedule.repeat != "none") {
        MemoScheduleField(
          label = tr("Until", "重复截止"),
          value = draft.schedule.until?.let { memoDateLabel("${it}T00:00", true) } ?: tr("No end date", "无截止日期"),
          onClick = {
            val context = MemoLanguage.context(activity)
            val initial = draft.schedule.until?.let(LocalDate::parse) ?: LocalDateTime.parse(draft.schedule.endLocal).toLocalDate()
            pickDate(context, initial) {
              phoneAppEdit(editorSession, session, devicesLoaded, devices, error, draft.copy(schedule = draft.schedule.copy(until = it.toString())))
            }
          },
        )
        if (draft.schedule.until != null) {
          // Clearing sets until to null, which the field above shows as "No end date".
          TextButton(onClick = {
            phoneAppEdit(editorSession, session, devicesLoaded, devices, error, draft.copy(schedule = draft.schedule.copy(until = null)))
          }) { Text(tr("Clear", "清除")) }
        }
      }
      // Only a note: allDay is not edited in this section, but it changes how every date label is
      // formatted.
      if (draft.schedule.allDay) {
        Text(tr("All day", "全天"), style = MaterialTheme.typography.bodySmall, color = SecondaryInk)
      }
    }
}
