/*
 * Moves the display from the memo screen into pairing step 4 and saves that step with the rest of
 * the settings. It only writes to the state holders it is given, and whatever observes them
 * reacts. Most parameters are there only to feed the single displayAppSaveSettings call.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Leaves the memo screen for the first pairing step (4), where the display asks for a new code:
 * settings and the dock close, and the step is saved with the settings so a restart opens pairing
 * too.
 */
internal fun openFirstPairing(
    settingsPageState: MutableIntState,
    dockState: MutableState<Boolean>,
    stepState: MutableIntState,
    prefs: SharedPreferences,
    locale: String,
    nameState: MutableState<String>,
    locationState: MutableState<String>,
    zoneState: MutableState<String>,
    manualZoneState: MutableState<Boolean>,
    brightnessState: MutableFloatState,
    volumeState: MutableFloatState,
    soundState: MutableState<Boolean>,
    clockState: MutableState<Boolean>,
    clock24State: MutableState<Boolean>,
    voiceEnabledState: MutableState<Boolean>,
    quietHoursState: MutableState<Boolean>,
    showWeatherState: MutableState<Boolean>,
    networkWeatherState: MutableState<Boolean>,
    textSizeIndexState: MutableIntState,
    dateFormatState: MutableIntState,
    fahrenheitState: MutableState<Boolean>,
    cityState: MutableState<WeatherCity?>,
    client: MemoClient,
    intervalState: MutableIntState,
    transitionState: MutableState<String>,
    newestState: MutableState<Boolean>,
    standbyClockState: MutableState<Boolean>,
    keepAwakeState: MutableState<Boolean>,
    bootState: MutableState<Boolean>,
    settingsSavedSignalState: MutableIntState,
) {
    // Page 0 and a closed dock are written together with the step change, so pairing starts with
    // neither settings nor the dock left open.
    settingsPageState.intValue = 0
    dockState.value = false
    // The step is set before the save because displayAppSaveSettings receives stepState, so the
    // stored step is the new 4 and not the old value.
    stepState.intValue = 4
    // These arguments are positional and must follow displayAppSaveSettings' parameter order,
    // which the named call in MemoTextSizeSettings spells out. Swapping two holders of the same
    // type would still compile but would save one setting's value under another.
    displayAppSaveSettings(
        prefs, locale, nameState, locationState, zoneState, manualZoneState, brightnessState, volumeState, soundState,
        clockState, clock24State, voiceEnabledState, quietHoursState, showWeatherState, networkWeatherState,
        textSizeIndexState, dateFormatState, fahrenheitState, cityState, client, intervalState, transitionState,
        newestState, standbyClockState, keepAwakeState, bootState, stepState, settingsSavedSignalState,
    )
}
