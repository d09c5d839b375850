/*
 * Draws the header row of the connected-phones panel: a title and a Connect button sharing one
 * FlowRow inside a BoxWithConstraints scope. The available width and the font scale decide whether
 * both items share a row or stack. Pressing the button clears the error, asks for focus to return
 * to the button later, and sets the open flag. All of this goes through MutableState objects the
 * caller owns.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The online flag is a plain value, so it stays fixed for each instance. The MutableState values
 * are read again on every composition.
 */
private class ConnectedPhonesLayout(
    private val errorState: MutableState<String?>,
    private val restoreConnectFocusState: MutableState<Boolean>,
    private val openState: MutableState<Boolean>,
    private val connectFocus: FocusRequester,
    private val online: Boolean,
    private val phonesState: MutableState<List<ConnectedMemoPhone>?>,
    private val busyState: MutableState<Boolean>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
    // Stack title and button on narrow screens or with large fonts
    val narrowConnect = scope.maxWidth < 470.dp ||
        LocalDensity.current.fontScale >= 1.5f
    // One item per row makes the button wrap under the title. For example, a maxWidth of 400.dp
    // gives 1. A maxWidth of 600.dp at font scale 1.0 gives 2, and SpaceBetween then pushes the
    // button to the right edge.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = if (narrowConnect) 1 else 2,
    ) {
        Text(
            tr("Connected phones", "已连接的手机"),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.align(Alignment.CenterVertically),
        )
        // Enabled only when online, when the phone list has loaded (non-null, even if empty) and
        // when nothing is busy. The error is cleared before opening so an earlier message is not
        // shown in the new flow.
        Button(
            onClick = {
                errorState.value = null
                restoreConnectFocusState.value = true
                openState.value = true
            },
            enabled = online && phonesState.value != null && !busyState.value,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .heightIn(min = 48.dp)
                .focusRequester(connectFocus),
            shape = RoundedCornerShape(12.dp),
        ) { Text(tr("Connect", "连接")) }
    }
    }
}
