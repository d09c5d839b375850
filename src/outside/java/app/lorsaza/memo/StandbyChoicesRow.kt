/*
 * Renders two chips that switch the standby clock off or on. Each click writes the choice into
 * shared Compose state and then persists it. The class keeps every settings state holder as a
 * field, so either click handler can hand the complete set to saveSettings. The highlighted chip
 * is re-derived from standbyClock on every recomposition.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * All fields are state holders, not snapshots, so anything saved or shown reads their values at
 * the moment of use.
 */
private class StandbyChoicesRow(
    private val prefs: SharedPreferences,
    private val locale: String,
    private val client: MemoClient,
    private val standbyClock: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val location: MutableState<String>,
    private val zone: MutableState<String>,
    private val manualZone: MutableState<Boolean>,
    private val brightness: MutableFloatState,
    private val volume: MutableFloatState,
    private val sound: MutableState<Boolean>,
    private val clock: MutableState<Boolean>,
    private val clock24: MutableState<Boolean>,
    private val voiceEnabled: MutableState<Boolean>,
    private val quietHours: MutableState<Boolean>,
    private val showWeather: MutableState<Boolean>,
    private val networkWeather: MutableState<Boolean>,
    private val textSizeIndex: MutableIntState,
    private val dateFormat: MutableIntState,
    private val fahrenheit: MutableState<Boolean>,
    private val city: MutableState<WeatherCity>,
    private val interval: MutableIntState,
    private val transition: MutableState<String>,
    private val newest: MutableState<Boolean>,
    private val keepAwake: MutableState<Boolean>,
    private val boot: MutableState<Boolean>,
    private val step: MutableIntState,
    private val settingsSavedSignal: MutableIntState,
) {
    /**
     * Because this is operator invoke, callers draw the row as row(modifier).
     */
    @Composable
    operator fun invoke(modifier: Modifier) {
        // Two chips: standby clock off and on; picking one stores the choice and saves all settings.
        FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // off and on are always complements, so exactly one chip is selected. For example,
            // standbyClock true gives off false and on true.
            val off = !standbyClock.value
            // The handler is rebuilt only when prefs, locale or client change. It reads the other
            // holders through the instance when clicked, so later edits to them are still picked
            // up without re-keying.
            val turnOff = remember(prefs, locale, client) {
                {
                    // The new value is set before saving, so the standbyClock holder passed below
                    // already carries it.
                    standbyClock.value = false
                    // Arguments are positional, so their order must match saveSettings.
                    saveSettings(
                        prefs, locale,
                        name, location, zone, manualZone,
                        brightness, volume,
                        sound, clock, clock24, voiceEnabled, quietHours,
                        showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city,
                        client,
                        interval, transition, newest, standbyClock, keepAwake, boot,
                        step, settingsSavedSignal,
                    )
                }
            }
            MemoTabletChoiceChip(
                selected = off,
                onClick = turnOff,
                label = { standbyChoiceLabel(locale, false) },
            )
            val on = standbyClock.value
            val turnOn = remember(prefs, locale, client) {
                {
                    // This mirrors the off handler with true, and it needs the same order of write
                    // then save.
                    standbyClock.value = true
                    saveSettings(
                        prefs, locale,
                        name, location, zone, manualZone,
                        brightness, volume,
                        sound, clock, clock24, voiceEnabled, quietHours,
                        showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city,
                        client,
                        interval, transition, newest, standbyClock, keepAwake, boot,
                        step, settingsSavedSignal,
                    )
                }
            }
            MemoTabletChoiceChip(
                selected = on,
                onClick = turnOn,
                label = { standbyChoiceLabel(locale, true) },
            )
        }
    }
}
