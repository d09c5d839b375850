/*
 * Lays out one screen of a step-by-step tablet setup flow inside a BoxWithConstraints, choosing
 * sizes from the space it is given. A header holds a back control, the brand and the settings
 * time, followed by a progress indicator and the title of the current step. Below that, a row
 * shows optional guide art beside the form content, which receives every shared setup state
 * holder, so edits made in any step stay in the caller's state. One step counter drives the
 * screen: the back control lowers it, and the same value selects the title and the progress.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceIn

/**
 * Because the receiver is BoxWithConstraintsScope, maxWidth and maxHeight are the measured bounds
 * of the enclosing box, so the layout is recomputed whenever those bounds change.
 */
@Composable
internal fun BoxWithConstraintsScope.DisplayAppContent(
    pendingLocale: androidx.compose.runtime.MutableState<String>,
    prefs: android.content.SharedPreferences,
    locale: String,
    client: MemoClient,
    scene: String,
    caption: List<String>,
    networkPanel: @Composable () -> Unit,
    zonePicker: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit,
    naming: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit,
    step: MutableIntState,
    pairingLink: State<DisplayLink?>,
    zone: MutableState<String>,
    manualZone: MutableState<Boolean>,
    zoneSearch: MutableState<String>,
    name: MutableState<String>,
    location: MutableState<String>,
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
    keepAwake: MutableState<Boolean>,
    boot: MutableState<Boolean>,
    settingsSavedSignal: MutableIntState,
    error: androidx.compose.runtime.MutableState<String?>,
    titles: List<String>,
    settingsTime: String?,
) {
    // Landscape needs a wide screen as well as width greater than height, so a width from 500dp to
    // 509dp is neither landscape nor compact.
    val landscape = maxWidth > maxHeight && maxWidth >= 510.dp
    // With a landscape height of 600dp the card is 330dp, while a height of 400dp gives 130dp,
    // which is raised to 145dp.
    val cardHeight = if (landscape) (maxHeight - 270.dp).coerceIn(145.dp, 410.dp) else 210.dp
    // With a height of 600dp the art is 288dp, and any height up to about 281dp is held at 135dp.
    val artHeight = if (landscape) (maxHeight * 0.48f).coerceIn(135.dp, 325.dp) else 132.dp
    val pad = if (landscape) 28.dp else 18.dp
    // Compact is checked separately from landscape, so a narrow portrait screen both skips the art
    // and hides the settings time.
    val compact = maxWidth < 500.dp
    Column(
        modifier = Modifier.fillMaxSize().padding(pad),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The minimum height of 48dp keeps the header row the same height whether or not the back
        // control is shown.
        Box(Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            // Back is offered only after the first step, so this control never moves the counter
            // below zero.
            if (step.intValue > 0) {
                MemoTabletBack(
                    tr("Back", "返回", locale),
                    modifier = Modifier.align(Alignment.CenterStart),
                ) { step.intValue-- }
            }
            MemoTabletBrand(Modifier.align(Alignment.Center))
            // Wide screens show the settings time at the right end of the header, and compact
            // screens leave it out.
            if (!compact) {
                Text(
                    settingsTime!!,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    color = SecondaryInk,
                )
            }
        }
        // The progress indicator and the title both read the same step value, so step must be a
        // valid index into titles.
        MemoTabletSetupProgress(step = step.intValue, compact = compact)
        Text(
            titles[step.intValue], color = Ink, fontSize = if (landscape) 37.sp else 29.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = if (landscape) 42.sp else 34.sp,
        )
        // Weight 1f lets this row take all the height left after the header, the progress
        // indicator and the title.
        Row(
            Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In landscape the art takes 0.4 of the row width and the form takes 0.6. In portrait
            // the art is omitted and the form takes the whole row.
            if (landscape) {
                GuideArt(scene, Modifier.weight(0.4f).height(artHeight))
            }
            // FormContent is called with the shared state and sizes, and the value it returns is
            // then invoked with the modifier that sets the form's width share and fills the row
            // height.
            FormContent(
                pendingLocale = pendingLocale,
                prefs = prefs,
                locale = locale,
                client = client,
                wide = landscape,
                scene = scene,
                sceneHeight = artHeight,
                caption = caption,
                languageHeight = cardHeight,
                networkPanel = networkPanel,
                zonePicker = zonePicker,
                naming = naming,
                step = step,
                pairingLink = pairingLink,
                zone = zone,
                manualZone = manualZone,
                zoneSearch = zoneSearch,
                name = name,
                location = location,
                brightness = brightness,
                volume = volume,
                sound = sound,
                clock = clock,
                clock24 = clock24,
                voiceEnabled = voiceEnabled,
                quietHours = quietHours,
                showWeather = showWeather,
                networkWeather = networkWeather,
                textSizeIndex = textSizeIndex,
                dateFormat = dateFormat,
                fahrenheit = fahrenheit,
                city = city,
                interval = interval,
                transition = transition,
                newest = newest,
                standbyClock = standbyClock,
                keepAwake = keepAwake,
                boot = boot,
                settingsSavedSignal = settingsSavedSignal,
                error = error,
            )(Modifier.weight(if (landscape) 0.6f else 1f).fillMaxHeight())
        }
    }
}
