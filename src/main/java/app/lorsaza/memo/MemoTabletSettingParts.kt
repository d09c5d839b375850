/*
 * The pieces the tablet settings screen shares: its colours, the panel card, the setting rows
 * (switch, brightness slider, stepper button, value row, info row, secondary button), the choice
 * rows of the slideshow section, the focus helpers of the tab sidebar, the action runner and the
 * moves between the settings screen and the display.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These aliases give the settings code its own names, while the values stay tied to BrandBlue and
 * Ink.
 */
val MemoActivePrincipal = BrandBlue
val MemoAlmostWhite = Color(0xFFF7F9FC)
val MemoDeepInk = Ink

/** One settings card; the page body stacks its rows inside. */
@Composable
fun MemoTabletPanel(compact: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // compact cuts the inner padding from 22dp to 14dp. The 6dp gap between rows is the same in
    // both cases.
    Surface(Modifier.fillMaxWidth(), shape = MemoCorner, color = Paper, shadowElevation = 3.dp) {
        Column(Modifier.padding(if (compact) 14.dp else 22.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // A tap anywhere on the row reports !checked, the same value the switch reports when tapped,
    // so the row and the switch share one callback. The row holds no state, so the caller must
    // write the new value for the switch to move.
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Ink, fontSize = 18.sp)
        Switch(checked, onChange)
    }
}

/** Screen brightness from 0 to 1: onChange follows the drag, onFinished runs when it is let go. */
@Composable
fun MemoTabletBrightness(value: Float, onChange: (Float) -> Unit, onFinished: () -> Unit) {
    Column {
        Text(tr("Brightness", "亮度"), color = Ink, fontSize = 18.sp)
        // valueRange starts at 0.05, so the lowest slider position gives 0.05 rather than 0. The
        // contentDescription gives the slider a spoken name, because the Text above is not linked
        // to it.
        Slider(value, onChange, Modifier.fillMaxWidth().semantics { contentDescription = tr("Brightness", "亮度") }, valueRange = 0.05f..1f, onValueChangeFinished = onFinished)
    }
}

@Composable
fun MemoTabletStepperButton(text: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    // The description becomes the contentDescription, so a screen reader announces it in place of
    // the bare symbol, such as the minus sign.
    OutlinedButton(onClick, Modifier.semantics { contentDescription = description }, enabled = enabled) { Text(text, fontSize = 20.sp) }
}

@Composable
fun MemoTabletSettingRow(title: String, value: String, onClick: () -> Unit) {
    // The whole row is clickable, with the value shown in BrandBlue on the right. The row never
    // changes the value itself; onClick decides what happens.
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Ink, fontSize = 18.sp)
        Text(value, color = BrandBlue, fontSize = 18.sp)
    }
}

/**
 * The button has a 48dp minimum height and no semantics of its own, so its text is what a screen
 * reader announces.
 */
@Composable
fun MemoTabletSecondaryButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.heightIn(min = 48.dp)) { Text(text) }
}

@Composable
fun MemoTabletInfoRow(title: String, value: String) {
    // This row is read-only: it has no click handler and a 40dp minimum height, shorter than the
    // 52dp of the clickable rows.
    Row(Modifier.fillMaxWidth().heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = SecondaryInk, fontSize = 16.sp)
        Text(value, color = Ink, fontSize = 16.sp)
    }
}

/** The selected tab takes focus when the screen opens, so a remote's keys start from it. */
fun Modifier.defaultMemoFocus(selected: Boolean): Modifier = composed {
    // remember keeps one FocusRequester per element across recompositions, so the request in the
    // effect and the focusRequester link below use the same object.
    val requester = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when the element enters composition, so focus is requested
    // only on first appearance. A later change of selected does not move focus. runCatching
    // discards any exception from requestFocus, which leaves focus where it was.
    LaunchedEffect(Unit) { if (selected) runCatching { requester.requestFocus() } }
    focusRequester(requester)
}

/** A blue ring around the focused item. */
fun Modifier.memoFocusRing(shape: Shape): Modifier = composed {
    // Each element keeps its own focused flag, and onFocusChanged updates it.
    var focused by remember { mutableStateOf(false) }
    // The border is always part of the chain. While unfocused it has zero width and a transparent
    // colour, so gaining focus draws a 3dp BrandBlue ring without adding a modifier.
    onFocusChanged { focused = it.isFocused }.border(if (focused) 3.dp else 0.dp, if (focused) BrandBlue else Color.Transparent, shape)
}

/** Runs a server action with busy set and its failure shown in error. */
internal fun displayAppAction(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, locale: String, block: suspend () -> Unit) {
    // busy and error are set before the launch, so the UI shows busy and clears the last error at
    // once, even before the coroutine starts.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            block()
        } catch (cause: java.util.concurrent.CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // A failure with no message falls back to a generic line in the given locale.
            error.value = cause.message ?: tr("Something went wrong.", "出了点问题。", locale)
        } finally {
            // finally clears busy on success, failure and cancellation alike, so controls that are
            // gated on busy come back in every case.
            busy.value = false
        }
    }
}

/** Leaves the open room or time zone editor, so the next page starts with none open. */
internal fun closeDeviceEditor(settingsPage: MutableIntState, deviceEditor: MutableState<DeviceEditor>, restoreEditorFocus: MutableState<DeviceEditor?>) {
    restoreEditorFocus.value = null
    deviceEditor.value = DeviceEditor.ROOM
}

/** The header's Back: every change was saved when made, so it closes the settings screen. */
@Suppress("UNUSED_PARAMETER")
internal fun displayBackAction(
    settingsPage: MutableIntState, prefs: SharedPreferences, locale: String, client: MemoClient, deviceEditor: MutableState<DeviceEditor>,
    name: MutableState<String>, location: MutableState<String>, zone: MutableState<String>, brightness: MutableFloatState,
    volume: MutableFloatState, sound: MutableState<Boolean>, clock: MutableState<Boolean>, clock24: MutableState<Boolean>,
    voiceEnabled: MutableState<Boolean>, quietHours: MutableState<Boolean>, showWeather: MutableState<Boolean>,
    networkWeather: MutableState<Boolean>, textSizeIndex: MutableIntState, dateFormat: MutableIntState, fahrenheit: MutableState<Boolean>,
    city: MutableState<WeatherCity?>, interval: MutableIntState, transition: MutableState<String>, newest: MutableState<Boolean>,
    standbyClock: MutableState<Boolean>, keepAwake: MutableState<Boolean>, boot: MutableState<Boolean>, step: MutableIntState,
    settingsSavedSignal: MutableIntState,
) {
    // No save runs here. The editor goes back to ROOM, and page 0 is the value this code uses for
    // the closed settings screen.
    deviceEditor.value = DeviceEditor.ROOM
    settingsPage.intValue = 0
}

/** The standby screen's settings button: it opens the display page and hides the dock. */
internal class SettingsClickAction(private val settingsPage: MutableIntState, private val dock: MutableState<Boolean>) : () -> Unit {
    /**
     * The class is itself a () -> Unit, so it can be passed wherever a click lambda is expected.
     * Each call sets the page to 2 and hides the dock.
     */
    override fun invoke() {
        settingsPage.intValue = 2
        dock.value = false
    }
}

/** One chip a choice; picking one writes its holder and saves every setting. */
@Composable
private fun <T> DisplayAppChoiceChips(options: List<Pair<T, String>>, current: T, onPick: (T) -> Unit) {
    // A chip is selected when current == its value. If current matches no option, no chip is
    // selected, and picking a chip that is already selected still calls onPick.
    options.forEach { (value, text) -> FilterChip(current == value, { onPick(value) }, { Text(text) }) }
}

/**
 * options holds the interval choices in seconds, as the "$it s" labels show. The picked value goes
 * into interval, and then every setting is saved.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.DisplayAppIntervalRow(
    options: List<Int>, prefs: SharedPreferences, locale: String, client: MemoClient, interval: MutableIntState,
    name: MutableState<String>, location: MutableState<String>, zone: MutableState<String>, manualZone: MutableState<Boolean>,
    brightness: MutableFloatState, volume: MutableFloatState, sound: MutableState<Boolean>, clock: MutableState<Boolean>,
    clock24: MutableState<Boolean>, voice: MutableState<Boolean>, quiet: MutableState<Boolean>, showWeather: MutableState<Boolean>,
    networkWeather: MutableState<Boolean>, textSizeIndex: MutableIntState, dateFormat: MutableIntState, fahrenheit: MutableState<Boolean>,
    city: MutableState<WeatherCity?>, transition: MutableState<String>, newest: MutableState<Boolean>, standbyClock: MutableState<Boolean>,
    keepAwake: MutableState<Boolean>, boot: MutableState<Boolean>, step: MutableIntState, settingsSavedSignal: MutableIntState,
) {
    // 0 keeps one Memo on screen.
    DisplayAppChoiceChips(options.map { it to if (it == 0) tr("Off", "不切换", locale) else "$it s" }, interval.intValue) {
        // The state is written before the save, so displayAppSaveSettings reads the new interval.
        // For example, tapping Off stores 0.
        interval.intValue = it
        displayAppSaveSettings(prefs, locale, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voice, quiet, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, client, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.DisplayAppOrderRow(
    prefs: SharedPreferences, locale: String, client: MemoClient, newest: MutableState<Boolean>,
    name: MutableState<String>, location: MutableState<String>, zone: MutableState<String>, manualZone: MutableState<Boolean>,
    brightness: MutableFloatState, volume: MutableFloatState, sound: MutableState<Boolean>, clock: MutableState<Boolean>,
    clock24: MutableState<Boolean>, voice: MutableState<Boolean>, quiet: MutableState<Boolean>, showWeather: MutableState<Boolean>,
    networkWeather: MutableState<Boolean>, textSizeIndex: MutableIntState, dateFormat: MutableIntState, fahrenheit: MutableState<Boolean>,
    city: MutableState<WeatherCity?>, interval: MutableIntState, transition: MutableState<String>, standbyClock: MutableState<Boolean>,
    keepAwake: MutableState<Boolean>, boot: MutableState<Boolean>, step: MutableIntState, settingsSavedSignal: MutableIntState,
) {
    // Only two chips exist, mapped to true and false. Newest first stands for newest = true.
    DisplayAppChoiceChips(listOf(true to tr("Newest first", "最新优先", locale), false to tr("Oldest first", "最早优先", locale)), newest.value) {
        newest.value = it
        displayAppSaveSettings(prefs, locale, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voice, quiet, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, client, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal)
    }
}

/**
 * Only the labels are translated. The values stored in transition are the fixed English words
 * Fade, Slide and None, so the saved string is the same in every locale.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.DisplayAppTransitionRow(
    prefs: SharedPreferences, locale: String, client: MemoClient, transition: MutableState<String>,
    name: MutableState<String>, location: MutableState<String>, zone: MutableState<String>, manualZone: MutableState<Boolean>,
    brightness: MutableFloatState, volume: MutableFloatState, sound: MutableState<Boolean>, clock: MutableState<Boolean>,
    clock24: MutableState<Boolean>, voice: MutableState<Boolean>, quiet: MutableState<Boolean>, showWeather: MutableState<Boolean>,
    networkWeather: MutableState<Boolean>, textSizeIndex: MutableIntState, dateFormat: MutableIntState, fahrenheit: MutableState<Boolean>,
    city: MutableState<WeatherCity?>, interval: MutableIntState, newest: MutableState<Boolean>, standbyClock: MutableState<Boolean>,
    keepAwake: MutableState<Boolean>, boot: MutableState<Boolean>, step: MutableIntState, settingsSavedSignal: MutableIntState,
) {
    // The names MemoDisplayPlayback plays.
    DisplayAppChoiceChips(listOf("Fade" to tr("Fade", "淡入淡出", locale), "Slide" to tr("Slide", "滑动", locale), "None" to tr("None", "无", locale)), transition.value) {
        // As in the other rows, the state is written first, so the save that follows stores the
        // name just picked.
        transition.value = it
        displayAppSaveSettings(prefs, locale, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voice, quiet, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, client, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal)
    }
}
