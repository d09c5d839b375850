/*
 * Renders one memo on the phone board as two stacked parts in the caller's column. The first is a
 * tappable block that calls show and holds an optional photo thumbnail, up to three lines of text
 * and room-name chips. The second is a status row with the on/off state, a got-it marker, the
 * publication time and an overflow menu. The status row is a sibling of the block, not inside it,
 * so tapping its menu button does not also trigger show. The menu's open flag lives in the
 * caller's MutableState, which the button sets, dismissal clears, and the menu items also receive.
 */
package app.lorsaza.memo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Only the got-it check reads group; every other piece of content comes from note.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.PhoneBoardNoteColumn(
    note: MemoNote,
    roomNames: List<String>,
    group: List<MemoNote>,
    on: Boolean,
    fontSize: Int,
    busy: Boolean,
    menu: MutableState<Boolean>,
    editable: Boolean,
    show: (MemoNote) -> Unit,
    photo: @Composable (MemoNote, Modifier) -> Unit,
    edit: (MemoNote) -> Unit,
    withdraw: (MemoNote) -> Unit,
    archive: (MemoNote) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clickable(role = Role.Button) { show(note) },
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The thumbnail appears only when the note has an image hash; photo draws into a 64dp
            // rounded slot.
            if (note.imageHash != null) {
                photo(
                    note,
                    Modifier.size(64.dp).clip(RoundedCornerShape(9.dp))
                )
            }
            // Empty text falls back to a localized photo-memo label, so photo-only notes still get
            // a caption. Line height is font size plus 5, so 16sp text gets 21sp lines.
            Text(
                note.text.ifEmpty { tr("Photo Memo", "图片 Memo") },
                Modifier.weight(1f),
                color = if (on) Ink else SecondaryInk,
                fontSize = fontSize.sp,
                fontFamily = FontFamily.SansSerif,
                lineHeight = (fontSize + 5).sp,
                maxLines = 3
            )
        }
        // With no room names the FlowRow is skipped, so no empty row adds spacing to the column.
        if (roomNames.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) { RoomNameChips(roomNames) }
        }
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // If any note in group is marked got-it, the label gains a suffix. For example, an active
        // note reads "On - Got it", while an ended note with none marked reads "Off".
        PhoneStatus(
            on,
            (if (on) tr("On", "有效") else tr("Off", "已结束")) + if (group.any { it.hasGotIt() }) " - " + tr("Got it", "已确认收到") else "",
            Modifier.weight(1f)
        )
        // The time is shown only when publication() is non-null. The instant is converted to the
        // device's zone, and the ISO text of that local time is passed to memoDateLabel.
        note.publication()?.let { instant ->
            val localTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
            Text(
                memoDateLabel(localTime.toString(), false),
                color = SecondaryInk,
                style = MaterialTheme.typography.labelMedium
            )
        }
        Box(contentAlignment = Alignment.TopStart) {
            // While busy is true the button is disabled, so the menu cannot be opened.
            IconButton({ menu.value = true }, Modifier.size(48.dp), enabled = !busy) { MenuIcon() }
            DropdownMenu(menu.value, { menu.value = false }) {
                PhoneBoardMenuItems(show, note, editable, edit, withdraw, archive, menu)
            }
        }
    }
}
