/*
 * Draws the connected-phones section of a column: a heading, one row per phone with a Remove
 * button, then Add, offline hint, inline error and Disconnect. All state is hoisted MutableState
 * owned by the caller, and the buttons only write into it (removeCandidate, addOpen, phoneError)
 * for the caller to act on. Every action is disabled while offline or while phoneBusy is true.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun ColumnScope.MemoConnectedPhonesContent(
    connectedPhones: MutableState<List<ConnectedMemoPhone>?>,
    phoneError: MutableState<String?>,
    phoneBusy: MutableState<Boolean>,
    online: Boolean,
    removeCandidate: MutableState<ConnectedMemoPhone?>,
    addOpen: MutableState<Boolean>,
    disconnect: () -> Unit,
) {
    Text(tr("Connected phones", "已连接的手机"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    // A null list means not loaded yet, so the empty message appears only for a loaded, empty
    // list.
    connectedPhones.value.let { phones ->
        if (phones != null && phones.isEmpty()) Text(tr("No phones connected yet.", "还没有已连接的手机。"), color = SecondaryInk)
    }
    // orEmpty makes a null list draw no rows.
    connectedPhones.value.orEmpty().forEach { phone ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(phone.label, modifier = Modifier.weight(1f))
            // The lambda is remembered per phone, and a click only records the candidate; removal
            // happens elsewhere.
            TextButton(onClick = remember(removeCandidate, phone) { { removeCandidate.value = phone } }, enabled = online && !phoneBusy.value) { Text(tr("Remove", "移除")) }
        }
    }
    // Clears any stale error before opening, and stays disabled until the phone list has loaded.
    Button(onClick = remember(phoneError, addOpen) { { phoneError.value = null; addOpen.value = true } }, enabled = online && connectedPhones.value != null && !phoneBusy.value) { Text(tr("Add another phone", "添加其他手机")) }
    if (!online) Text(tr("Connect to Wi-Fi to manage phones.", "连接 Wi-Fi 后管理手机。"), color = SecondaryInk)
    // The inline error is hidden while addOpen is true.
    if (!addOpen.value) phoneError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    TextButton(onClick = disconnect, enabled = online && !phoneBusy.value) { Text(tr("Disconnect this phone", "断开本机连接")) }
}
