/*
 * Renders a round tonal button that writes null to the shared room editor and error states when
 * tapped. The button is disabled whenever the shared busy flag is true, so these states cannot be
 * cleared while busy is set.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RoomEditorOpenButton(busy: MutableState<Boolean>, roomEditor: MutableState<MemoDisplay?>, error: MutableState<String?>) {
    FilledTonalButton(
        onClick = {
            // Dismiss the room editor and clear any pending error
            roomEditor.value = null
            error.value = null
        },
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !busy.value,
        shape = CircleShape,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(memoPhoneString(R.string.memo_select_room))
    }
}
