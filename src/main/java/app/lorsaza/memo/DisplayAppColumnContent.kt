/*
 * Builds a settings block with three labelled choice sections: time per memo, playback order and
 * memo transition. The class holds one state holder per display setting, plus the preferences, the
 * client and a saved-signal counter, and hands the whole set to each row composable, so every row
 * receives all settings rather than only its own. Each label comes from tr, given an English
 * string, a Chinese string and the locale. This class writes no state itself: it reads
 * intervalState to build the options and leaves everything else to the row composables.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The lint suppression is needed because invoke is a lowercase composable that returns Unit.
 * Implementing the function type with a ColumnScope receiver lets an instance be passed wherever
 * column content is expected.
 */
@Suppress("ComposableNaming")
internal class DisplayAppColumnContent(
    private val locale: String,
    private val intervalState: MutableIntState,
    private val prefs: SharedPreferences,
    private val client: MemoClient,
    private val nameState: MutableState<String>,
    private val locationState: MutableState<String>,
    private val zoneState: MutableState<String>,
    private val manualZoneState: MutableState<Boolean>,
    private val brightnessState: MutableFloatState,
    private val volumeState: MutableFloatState,
    private val soundState: MutableState<Boolean>,
    private val clockState: MutableState<Boolean>,
    private val clock24State: MutableState<Boolean>,
    private val voiceEnabledState: MutableState<Boolean>,
    private val quietHoursState: MutableState<Boolean>,
    private val showWeatherState: MutableState<Boolean>,
    private val networkWeatherState: MutableState<Boolean>,
    private val textSizeIndexState: MutableIntState,
    private val dateFormatState: MutableIntState,
    private val fahrenheitState: MutableState<Boolean>,
    private val cityState: MutableState<WeatherCity?>,
    private val transitionState: MutableState<String>,
    private val newestState: MutableState<Boolean>,
    private val standbyClockState: MutableState<Boolean>,
    private val keepAwakeState: MutableState<Boolean>,
    private val bootState: MutableState<Boolean>,
    private val stepState: MutableIntState,
    private val settingsSavedSignalState: MutableIntState
) : @Composable (ColumnScope) -> Unit {

    // The columnScope receiver is never used, so each section is its own nested Column placed
    // inside the caller's column, with the dividers between those sections.
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = tr("Time per Memo", "单条 Memo 停留时间", locale)
            )
            // 5 s is only offered while it is the current setting
            val intervalOptions = buildList {
                // Reading intValue here ties the list to the interval. With 5 selected the options
                // are 5, 10, 15, 20, 30, 60, 0. Once another value such as 10 is chosen, the
                // recomposed list drops 5 and becomes 10, 15, 20, 30, 60, 0.
                if (intervalState.intValue == 5) add(5)
                addAll(listOf(10, 15, 20, 30, 60, 0))
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Arguments are positional and many share the type MutableState<Boolean>, so their
                // order must match each row function's parameter list exactly, because a swapped
                // pair would still compile.
                DisplayAppIntervalRow(intervalOptions, prefs, locale, client, intervalState, nameState, locationState, zoneState, manualZoneState, brightnessState, volumeState, soundState, clockState, clock24State, voiceEnabledState, quietHoursState, showWeatherState, networkWeatherState, textSizeIndexState, dateFormatState, fahrenheitState, cityState, transitionState, newestState, standbyClockState, keepAwakeState, bootState, stepState, settingsSavedSignalState)
            }
        }
        // The same divider colour separates all three sections.
        HorizontalDivider(color = Color(0xFFEDF2F6))
        Column(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(text = tr("Playback order", "播放顺序", locale))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Unlike the interval row call, prefs comes first here, newestState follows
                // client, and intervalState moves to the slot after cityState.
                DisplayAppOrderRow(prefs, locale, client, newestState, nameState, locationState, zoneState, manualZoneState, brightnessState, volumeState, soundState, clockState, clock24State, voiceEnabledState, quietHoursState, showWeatherState, networkWeatherState, textSizeIndexState, dateFormatState, fahrenheitState, cityState, intervalState, transitionState, standbyClockState, keepAwakeState, bootState, stepState, settingsSavedSignalState)
            }
        }
        HorizontalDivider(color = Color(0xFFEDF2F6))
        Column(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(text = tr("Memo transition", "Memo 切换效果", locale))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // This call follows the order row's pattern, but transitionState follows client
                // and newestState sits after intervalState.
                DisplayAppTransitionRow(prefs, locale, client, transitionState, nameState, locationState, zoneState, manualZoneState, brightnessState, volumeState, soundState, clockState, clock24State, voiceEnabledState, quietHoursState, showWeatherState, networkWeatherState, textSizeIndexState, dateFormatState, fahrenheitState, cityState, intervalState, newestState, standbyClockState, keepAwakeState, bootState, stepState, settingsSavedSignalState)
            }
        }
    }
}
