/*
 * The settings' power panel: keep the screen awake, start Memo after the tablet boots, turn the
 * screen off, and the three power actions. An action only selects powerAction; the display screen
 * then asks to confirm it and PowerActionRunner carries it out, showing the runner's own message
 * when the tablet refuses it (DisplayPowerConfirm).
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lays out the power settings inside the caller's Column, so the title, switches and buttons stack
 * in that column's order. Most parameters are not read here; they are only forwarded to
 * displayAppSaveSettings by save. The three power buttons appear only when power is non-null.
 */
@Composable
internal fun ColumnScope.powerPanel(
    prefs: SharedPreferences,
    locale: String,
    client: MemoClient,
    power: MemoDisplayPower?,
    activity: MainActivity,
    keepAwake: MutableState<Boolean>,
    name: MutableState<String>,
    location: MutableState<String>,
    zone: MutableState<String>,
    brightness: MutableFloatState,
    volume: MutableFloatState,
    sound: MutableState<Boolean>,
    clock: MutableState<Boolean>,
    clock24: MutableState<Boolean>,
    voiceEnabled: MutableState<Boolean>,
    quietHours: MutableState<Boolean>,
    showWeather: MutableState<Boolean>,
    networkWeather: MutableState<Boolean>,
    textSizeIndex: MutableIntState,
    dateFormat: MutableIntState,
    fahrenheit: MutableState<Boolean>,
    city: MutableState<WeatherCity?>,
    interval: MutableIntState,
    transition: MutableState<String>,
    newest: MutableState<Boolean>,
    standbyClock: MutableState<Boolean>,
    boot: MutableState<Boolean>,
    step: MutableIntState,
    settingsSavedSignal: MutableIntState,
    sleepDisplay: MutableState<Boolean>,
    dock: MutableState<Boolean>,
    voiceEngine: MutableState<TextToSpeech?>,
    deviceEditor: MutableState<DeviceEditor>,
    settingsPage: MutableIntState,
    powerAction: MutableState<DisplayPowerAction?>,
) {
    // The panel has no time zone editor, so the saved manual flag is written back as it is.
    val manualZone = remember { mutableStateOf(prefs.getBoolean("manual_zone", false)) }
    // A single save callback that both switches share. It passes every settings state this panel
    // was given, plus the manualZone value read back from prefs, to one displayAppSaveSettings
    // call.
    val save = {
        displayAppSaveSettings(
            prefs, locale, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours,
            showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, client, interval, transition, newest,
            standbyClock, keepAwake, boot, step, settingsSavedSignal,
        )
    }
    Text(tr("Power", "电源", locale), color = Ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    // Each label is paired with the MutableState it toggles, so one Row and Switch template serves
    // both settings.
    listOf(tr("Keep the screen on", "保持屏幕常亮", locale) to keepAwake, tr("Open Memo when the tablet starts", "平板启动时打开 Memo", locale) to boot).forEach { (label, setting) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = Ink)
            // The new value is written to the state before save() runs, so the save reads the
            // toggled value rather than the old one.
            Switch(setting.value, { setting.value = it; save() })
        }
    }
    // Stops any speech and leaves the dock before sleepDisplay is raised. It also resets
    // deviceEditor to ROOM and settingsPage to 0, so the settings start from their first page the
    // next time they open.
    TextButton({
        voiceEngine.value?.stop()
        dock.value = false
        sleepDisplay.value = true
        deviceEditor.value = DeviceEditor.ROOM
        settingsPage.intValue = 0
    }) { Text(tr("Turn the screen off", "关闭屏幕", locale)) }
    // With no power object, the three actions are not offered. A button only stores its choice in
    // powerAction; nothing runs until DisplayPowerConfirm is confirmed.
    if (power != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton({ powerAction.value = DisplayPowerAction.Reboot }) { Text(tr("Restart", "重启", locale)) }
            OutlinedButton({ powerAction.value = DisplayPowerAction.ResetApp }) { Text(tr("Reset app", "重置应用", locale)) }
            OutlinedButton({ powerAction.value = DisplayPowerAction.FactoryReset }) { Text(tr("Factory reset", "恢复出厂设置", locale)) }
        }
    }
}

/**
 * Asks to confirm the selected power action. Cancel clears the selection; Confirm hands it to the
 * caller's runner, and the runner's message shows here while the action stays selected.
 */
@Composable
internal fun DisplayPowerConfirm(
    action: DisplayPowerAction,
    locale: String,
    error: String?,
    working: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The when is an expression with no else branch, so these three cases cover every
    // DisplayPowerAction. Each case yields a title and the label for the confirm button.
    val (title, confirm) = when (action) {
        DisplayPowerAction.Reboot -> tr("Restart this tablet?", "重启此平板？", locale) to tr("Restart", "重启", locale)
        DisplayPowerAction.ResetApp -> tr("Reset Memo on this tablet?", "重置此平板上的 Memo？", locale) to tr("Reset", "重置", locale)
        DisplayPowerAction.FactoryReset -> tr("Factory reset this tablet?", "将此平板恢复出厂设置？", locale) to tr("Factory reset", "恢复出厂设置", locale)
    }
    // Tapping outside the dialog cancels only while no action is running. The cancel button is
    // disabled on the same working flag, so nothing can clear the selection mid-action.
    AlertDialog(
        onDismissRequest = { if (!working) onCancel() },
        title = { MemoTabletDialogHeading(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only ResetApp and FactoryReset warn about disconnecting the tablet and clearing
                // its data; Reboot shows just the title.
                if (action != DisplayPowerAction.Reboot) Text(tr(
                    "This disconnects the tablet from your account and clears its Memos and settings.",
                    "这会断开此平板与账户的连接，并清除其中的 Memo 和设置。", locale,
                ))
                // A null error draws nothing. A non-null error appears below the warning in the
                // theme's error color.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        dismissButton = { MemoTabletDialogCancel(!working, onCancel) },
        confirmButton = { MemoTabletDialogConfirm(confirm, working, enabled = true, onClick = onConfirm) },
    )
}
