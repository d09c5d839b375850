/*
 * Bundles the thirty arguments that openFirstPairing takes into one object that can be called with
 * no arguments, so it fits wherever a () -> Unit callback is expected. Each invoke passes the same
 * captured state holders rather than copies of their values, so the call works on whatever they
 * hold when it runs.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Every constructor parameter is kept unchanged and only forwarded; client may be null and is
 * passed on as null.
 */
internal class OpenFirstPairingAction(
    private val settingsPage: MutableIntState,
    private val dock: MutableState<Boolean>,
    private val step: MutableIntState,
    private val prefs: SharedPreferences,
    private val locale: String,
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
    private val city: MutableState<WeatherCity?>,
    private val client: MemoClient,
    private val interval: MutableIntState,
    private val transition: MutableState<String>,
    private val newest: MutableState<Boolean>,
    private val standbyClock: MutableState<Boolean>,
    private val keepAwake: MutableState<Boolean>,
    private val boot: MutableState<Boolean>,
    private val settingsSavedSignal: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Arguments go by position and many share a type such as MutableState<Boolean>, so this
        // order must match openFirstPairing's parameters; swapping two same-typed ones still
        // compiles but hands over the wrong setting.
        openFirstPairing(
            settingsPage, dock, step, prefs, locale,
            name, location, zone, manualZone, brightness,
            volume, sound, clock, clock24, voiceEnabled,
            quietHours, showWeather, networkWeather, textSizeIndex, dateFormat,
            fahrenheit, city, client, interval, transition,
            newest, standbyClock, keepAwake, boot, settingsSavedSignal
        )
    }

}
