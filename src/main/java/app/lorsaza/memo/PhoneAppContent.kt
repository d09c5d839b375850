/*
 * Renders the phone-side settings panel for one memo display: a room-name field with suffix
 * choices, a payment-options retry or loading line, rows that start screen replacement or a screen
 * time-zone change, a device-versus-phone clock comparison, and the current error text. All state
 * arrives as caller-owned MutableState holders, so each edit or tap here writes straight back into
 * them. The action rows never show anything themselves; they only clear roomEditor and set
 * replacementRoom or timeZoneRoomId. Inputs are disabled, and row taps ignored, while busy is
 * true.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope

/**
 * Takes every piece of state as a parameter and keeps none of its own apart from the scroll
 * position.
 */
@Composable
internal fun PhoneAppContent(
    device: MemoDisplay,
    scope: CoroutineScope,
    client: MemoClient,
    accountBinding: String?,
    roomName: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    providerConfigFailed: MutableState<Boolean>,
    providers: MutableState<MemoProviders>,
    providerConfigLoaded: MutableState<Boolean>,
    roomEditor: MutableState<MemoDisplay?>,
    replacementRoom: MutableState<MemoDisplay?>,
    timeZoneRoomId: MutableState<String?>,
) {
        // Height is capped at 350dp and the column scrolls, so a long error or both commercial
        // rows never push the panel past that size.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .heightIn(max = 350.dp)
                .verticalScroll(rememberScrollState()),
        ) {
                    // Input is cut to 60 characters, so pasting a 75-character name keeps the
                    // first 60; any keystroke also clears the shown error.
                    OutlinedTextField(
                        value = roomName.value,
                        onValueChange = {
                            roomName.value = it.take(60)
                            error.value = null
                        },
                        label = { Text(tr("Room name (optional)", "房间名称（可选）")) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                    )
                    // A chosen room replaces the whole name rather than appending, and like
                    // typing it clears the error.
                    MemoRoomNameChoices(
                        baseName = roomName.value,
                        onPick = {
                            roomName.value = it
                            error.value = null
                        },
                        enabled = !busy.value,
                    )
                    // For the "editor" role the payment and replacement section is skipped
                    // entirely, while the clock comparison and time-zone row below still appear.
                    if (device.role != "editor") {
                        // A failed load takes precedence over the loading text; once loaded
                        // without failure, neither line is shown.
                        if (providerConfigFailed.value) {
                            // Rebuilt on every composition; it reloads providers and both load
                            // flags through phoneAppAction when run.
                            val reloadProviderConfig: suspend () -> Unit = {
                                loadProviderConfig(
                                    client = client,
                                    providers = providers,
                                    providerConfigLoaded = providerConfigLoaded,
                                    providerConfigFailed = providerConfigFailed,
                                )
                            }
                            // phoneAppAct gets the scope, busy and error holders together with the
                            // reload lambda.
                            TextButton(
                                onClick = { phoneAppAct(scope, busy, error, reloadProviderConfig) },
                                enabled = !busy.value,
                            ) {
                                Text(tr("Retry payment options", "重试付费选项"))
                            }
                        } else if (!providerConfigLoaded.value) {
                            Text(tr("Loading…", "正在加载…"), color = SecondaryInk)
                        }
                        // Short-circuiting means hasReplacement runs only when commercial
                        // operations are on, accountBinding is non-null and screenReplacement is
                        // false, and then on every recomposition.
                        if (
                            providers.value.commercialOperations &&
                            accountBinding != null &&
                            (
                                providers.value.screenReplacement ||
                                    client.hasReplacement(accountBinding, device.id)
                            )
                        ) {
                            PhoneSettingRow(
                                title = tr("Replace screen", "更换屏幕"),
                                icon = R.drawable.memo_proto_transfer,
                                value = tr("Set up a new screen for this room.", "为此房间设置新屏幕。"),
                                onClick = {
                                    if (!busy.value) {
                                        // Clearing roomEditor first means this row never leaves
                                        // both roomEditor and replacementRoom set.
                                        roomEditor.value = null
                                        replacementRoom.value = device
                                    }
                                },
                            )
                        }
                    }
                    // 设备屏显当地时间 vs 本机当地时间（各自带时区）。
                    val now = Instant.now()
                    // Both zoned times come from the single Instant above, so the two labels
                    // differ only by zone, never by a clock tick between calls.
                    val devZone = ZoneId.of(device.timeZone)
                    val phoneZone = ZoneId.systemDefault()
                    val devZdt = now.atZone(devZone)
                    val phoneZdt = now.atZone(phoneZone)
                    // LocalDateTime text is ISO form without an offset; the zone id is appended on
                    // its own line instead.
                    val devLocal = devZdt.toLocalDateTime().toString()
                    val phoneLocal = phoneZdt.toLocalDateTime().toString()
                    PhoneDeviceTimeComparison(
                        deviceTime = memoDateLabel(devLocal, false) +
                            "\n" + device.timeZone,
                        localTime = memoDateLabel(phoneLocal, false) +
                            "\n" + phoneZone.id,
                        offsetDetail = if (devZdt.offset != phoneZdt.offset) {
                            tr("UTC offsets", "UTC 时差") +
                                " · " + devZdt.offset.id +
                                " / " + phoneZdt.offset.id
                        } else null,
                    )
                    // Per-screen time-zone override (commercial).
                    if (providers.value.commercialOperations) {
                        Box(
                            modifier = Modifier.padding(vertical = 6.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            PhoneSettingRow(
                                title = tr("Screen time zone", "屏幕时区"),
                                icon = R.drawable.memo_proto_language,
                                value = device.timeZone,
                                onClick = {
                                    if (!busy.value) {
                                        roomEditor.value = null
                                        // As with replacement, roomEditor is cleared before the
                                        // time-zone target is set, and taps while busy do nothing.
                                        timeZoneRoomId.value = device.id
                                    }
                                },
                            )
                        }
                    }
                    // The error appears last and only while error.value is non-null; editing the
                    // name clears it.
                    error.value?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
        }
}
