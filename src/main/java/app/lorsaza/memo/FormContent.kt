/*
 * Renders a four-step setup wizard driven by the shared step counter: 0 picks a language, 1 shows
 * the network panel, 2 picks a time zone and 3 enters a name and location. All form values live in
 * caller-owned state holders, so the screen only reads and writes them. Two places persist through
 * saveSettings with the full set of holders: choosing a zone, and every press of the bottom action
 * button, which also advances the step.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Step-by-step setup form: scrollable step content above the action button.
internal class FormContent(
    private val pendingLocale: MutableState<String>,
    private val prefs: SharedPreferences,
    private val locale: String,
    private val client: MemoClient,
    private val wide: Boolean,
    private val scene: String,
    private val sceneHeight: Dp,
    private val caption: List<String>,
    private val languageHeight: Dp,
    private val networkPanel: @Composable () -> Unit,
    private val zonePicker: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit,
    private val naming: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit,
    private val step: MutableIntState,
    private val pairingLink: State<DisplayLink?>,
    private val zone: MutableState<String>,
    private val manualZone: MutableState<Boolean>,
    private val zoneSearch: MutableState<String>,
    private val name: MutableState<String>,
    private val location: MutableState<String>,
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
    private val interval: MutableIntState,
    private val transition: MutableState<String>,
    private val newest: MutableState<Boolean>,
    private val standbyClock: MutableState<Boolean>,
    private val keepAwake: MutableState<Boolean>,
    private val boot: MutableState<Boolean>,
    private val settingsSavedSignal: MutableIntState,
    private val error: MutableState<String?>
) : @Composable (Modifier) -> Unit {
    // The instance is itself a composable function of a Modifier, so callers pass it wherever such
    // a lambda is expected and every state it reads comes from the constructor.
    @Composable
    override fun invoke(modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // weight(1f) gives this column all height left after the action button, so the button
        // stays pinned while long step content scrolls. When the content is short,
        // CenterVertically centres it.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically)
        ) {
            // The guide illustration appears only in the narrow layout.
            if (!wide) GuideArt(
                scene,
                Modifier.fillMaxWidth().height(sceneHeight)
            )
            // caption is indexed directly by step, so it needs an entry for every value step can
            // hold, or this line throws.
            Text(caption[step.intValue], color = SecondaryInk)
            when (step.intValue) {
                // The choice is held in pendingLocale and is only applied when the button is
                // pressed.
                0 -> LanguageList(
                    pendingLocale.value,
                    { pendingLocale.value = it },
                    languageHeight
                )

                1 -> {
                    networkPanel()
                    // A null link compares as not captive, so the hint appears only when captive
                    // is explicitly true.
                    if (pairingLink.value?.captive == true) Text(
                        tr("Sign in to your Wi-Fi network to continue.", "登录 Wi-Fi 网络后继续。", locale),
                        color = SecondaryInk
                    )
                }

                // Arguments are the current zone, the search text, a search setter and, as the
                // trailing lambda, the selection callback.
                2 -> zonePicker(zone.value, zoneSearch.value, { zoneSearch.value = it }) {
                    // Selecting a zone saves at once but leaves the step unchanged; only the
                    // button moves forward.
                    zone.value = it
                    displayAppSaveSettings(
                        prefs,
                        locale,
                        name,
                        location,
                        zone,
                        manualZone,
                        brightness,
                        volume,
                        sound,
                        clock,
                        clock24,
                        voiceEnabled,
                        quietHours,
                        showWeather,
                        networkWeather,
                        textSizeIndex,
                        dateFormat,
                        fahrenheit,
                        city,
                        client,
                        interval,
                        transition,
                        newest,
                        standbyClock,
                        keepAwake,
                        boot,
                        step,
                        settingsSavedSignal
                    )
                }
                // Edits only update the holders here; they are persisted when the button is
                // pressed.
                3 -> naming(
                    name.value,
                    location.value,
                    { name.value = it },
                    { location.value = it })
            }
            // Any non-null error shows below the step content inside the scrolling area, whatever
            // the step.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        MemoAction(
            when (step.intValue) {
                // Step 0 labels the button with pendingLocale rather than locale, so it follows
                // the language just picked before it is applied.
                0 -> MemoLanguage.text("Continue", language = pendingLocale.value)
                // A validated link reads as "Continue"; null or unvalidated reads as "Set up
                // offline". The press advances either way.
                1 -> if (pairingLink.value?.validated == true) tr("Continue", "继续", locale)
                else tr("Set up offline", "离线设置", locale)
                else -> tr("Continue", "继续", locale)
            },
            enabled = step.intValue != 3 || name.value.isNotBlank()
        ) {
            // The pending language is applied only when leaving step 0, before the step changes.
            if (step.intValue == 0) MemoLanguage.select(pendingLocale.value)
            // The step advances before saveSettings runs, so any read of step inside it sees the
            // next index, e.g. 1 after leaving step 0.
            step.intValue = step.intValue + 1
            // Every press saves all holders, so values entered on a step persist as soon as the
            // user moves past it. At step 3 the button stays disabled while the name is blank (for
            // example "  ").
            displayAppSaveSettings(
                prefs,
                locale,
                name,
                location,
                zone,
                manualZone,
                brightness,
                volume,
                sound,
                clock,
                clock24,
                voiceEnabled,
                quietHours,
                showWeather,
                networkWeather,
                textSizeIndex,
                dateFormat,
                fahrenheit,
                city,
                client,
                interval,
                transition,
                newest,
                standbyClock,
                keepAwake,
                boot,
                step,
                settingsSavedSignal
            )
        }
    }
}
}
