/*
 * Renders a numbered setup wizard for a display device, plus a full settings editor at step 6,
 * from Compose state that the caller owns and passes in. The `step` integer picks which panel
 * `columnContent` draws. Panel callbacks write straight back into the shared mutable states, so
 * the caller's readers recompose. On wide layouts, art and content sit side by side in two panes;
 * otherwise both stack in one scrolling column. `Content` must run inside a `BoxWithConstraints`,
 * because it reads `maxWidth` and `maxHeight` from that scope.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime

/**
 * Holds references to caller-owned state rather than values, so every assignment here is visible
 * outside. `titles` is indexed by step number, and the fallback branch reads `titles[7]`, so it
 * needs at least eight entries.
 */
private class DisplayAppBoxContent(
    private val step: MutableIntState,
    private val titles: List<String>,
    private val networkPanel: @Composable () -> Unit,
    private val zonePicker: @Composable (
        currentZone: String,
        locale: String,
        onSearch: (String) -> Unit,
        onPick: (String) -> Unit
    ) -> Unit,
    private val statusTime: ZonedDateTime,
    private val prefs: SharedPreferences,
    private val locale: String,
    private val client: MemoClient,
    private val setupZoneDraft: MutableState<String>,
    private val zoneSearch: MutableState<String>,
    private val pairingLink: State<DisplayLink?>,
    private val zoneLabel: String,
    private val settingsTime: String,
    private val name: MutableState<String>,
    private val error: MutableState<String>,
    private val wifiFromPairing: MutableState<Boolean>,
    private val wifiPage: MutableState<MemoWifiPage>,
    private val zone: MutableState<String>,
    private val manualZone: MutableState<Boolean>,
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
    private val chooseLanguage: MutableState<Boolean>,
    private val wifiPanelKey: MutableIntState,
    private val scene: String,
) {
    // Header back button: closes an open Wi-Fi page first, otherwise returns to the previous setup step.
    private fun goBack() {
        // The order of the branches is the back-navigation priority: an open Wi-Fi subpage closes
        // before any step change, and a Wi-Fi detour from pairing unwinds before the plain
        // decrement.
        when {
            // Any page other than Settings is treated as a subpage. Back returns it to Settings
            // and leaves `step` unchanged.
            wifiPage.value != MemoWifiPage.Settings -> {
                wifiPage.value = MemoWifiPage.Settings
                // Bumped so that any reader keyed on `wifiPanelKey` sees a new value, even though
                // `wifiPage` has only returned to its usual Settings value.
                wifiPanelKey.value += 1
            }
            // If the Wi-Fi panel was reached from pairing, back jumps to registration (step 3)
            // instead of decrementing from whatever step is current.
            wifiFromPairing.value -> {
                wifiFromPairing.value = false
                step.value = 3
            }
            // Leaving the zone picker clears the draft, so returning to step 2 starts with no
            // preselected zone.
            step.value == 2 -> {
                setupZoneDraft.value = ""
                step.value = 1
            }
            // The guard keeps `step` at 0 or above. At step 0 back does nothing, and for example
            // step 5 goes to 4.
            step.value > 0 -> step.value -= 1
        }
    }

    @Composable
    fun BoxWithConstraintsScope.Content() {
                    val density = LocalDensity.current
                    // The wide two-pane decision is delegated and depends on width, height and the
                    // user's font scale together.
                    val tablet = memoTabletWideSetup(
                        width = maxWidth,
                        height = maxHeight,
                        fontScale = density.fontScale
                    )
                    // Compact is worked out separately from `tablet`: a 700dp-wide screen at font
                    // scale 1.5 is compact even if it gets the tablet layout.
                    val setupCompact = maxWidth < 620.dp || density.fontScale > 1.35f
                    val setupPadding = if (tablet) 48.dp else 24.dp
                    val setupTitleSize = if (tablet) 24.sp else 22.sp
                    val setupTextSize = if (tablet) 36.sp else 32.sp
                    // Keyed on the step, so each step gets a fresh scroll state starting at the
                    // top. Without the key, a scroll offset from a long step would carry into the
                    // next one.
                    val scrollState = key(step.value) { rememberScrollState() }

                    // The step switch is built once as a lambda so the tablet and phone layouts
                    // can place the same content in different containers.
                    val columnContent: @Composable ColumnScope.() -> Unit = {
                            when (step.value) {
                                // The chosen language is ignored here. The callback only advances
                                // to step 1, and the header's `chooseLanguage` flag is a separate
                                // path.
                                0 -> MemoLanguageStep(titles = titles, rowHeight = if (tablet) 82.dp else 70.dp, titleSize = setupTitleSize, textSize = setupTextSize) { _ ->
                                    step.value = 1
                                }
                                1 -> {
                                    StepTitle("1", titles[1], titleSize = setupTitleSize)
                                    Spacer(Modifier.height(18.dp))
                                    networkPanel()
                                }
                                2 -> {
                                    StepTitle("2", titles[2], titleSize = setupTitleSize)
                                    Spacer(Modifier.height(18.dp))
                                    // The picker gets only "en" or "zh": any locale other than
                                    // "en" maps to "zh".
                                    zonePicker(
                                        setupZoneDraft.value,
                                        if (locale == "en") "en" else "zh",
                                        { zoneSearch.value = it },
                                        { picked ->
                                            setupZoneDraft.value = picked
                                            // Picking clears the search text, so the picker does
                                            // not reopen filtered.
                                            zoneSearch.value = ""
                                            zone.value = picked
                                            // A picked zone is recorded both as the current zone
                                            // and as manually chosen, the same way step 6's
                                            // `onZoneChange` records it.
                                            manualZone.value = true
                                            error.value = ""
                                            // An existing pairing link skips registration and goes
                                            // straight to success (step 4). Otherwise registration
                                            // (step 3) comes next.
                                            step.value = if (pairingLink.value != null) 4 else 3
                                        }
                                    )
                                }
                                3 -> {
                                    StepTitle("3", titles[3], titleSize = setupTitleSize)
                                    Spacer(Modifier.height(18.dp))
                                    // The registration panel's own back button goes straight to
                                    // the zone step rather than through `goBack`.
                                    MemoRegistrationPanel(
                                        link = pairingLink.value,
                                        zone = zoneLabel,
                                        now = statusTime,
                                        onBack = { step.value = 2 }
                                    )
                                }
                                // The host shown on success falls back in order. With a link whose
                                // api is "", `memoDeviceApiBase(prefs)` is used. With no link at
                                // all, the chain yields null and `orEmpty` gives "", so
                                // "memo.example" is shown and `prefs` is never read.
                                4 -> MemoSuccessPanel(pairingLink.value?.api?.ifBlank { memoDeviceApiBase(prefs) }.orEmpty().ifBlank { "memo.example" }, zoneLabel)
                                5 -> {
                                    StepTitle("5", titles[5], titleSize = setupTitleSize)
                                    Spacer(Modifier.height(18.dp))
                                    // The line height is 1.24 times the font size, so on tablet
                                    // 36sp becomes 44.64sp.
                                    Text(
                                        text = locale.memoText("正在启动。", "Starting."),
                                        color = Ink,
                                        fontSize = setupTextSize,
                                        lineHeight = (setupTextSize.value * 1.24f).sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                                // Brightness and volume are float states shown as truncated ints
                                // (72.9 is shown as 72), and edits are written back as whole
                                // floats. All admin actions are passed as empty callbacks with
                                // Wi-Fi admin off, so this editor only changes the shared setting
                                // states. `refreshKey` follows `settingsSavedSignal`.
                                6 -> MemoDisplaySettingsEditor(
                                    zones = DEFAULT_DISPLAY_ZONES,
                                    locale = locale,
                                    zone = zone.value,
                                    location = location.value,
                                    brightness = brightness.floatValue.toInt(),
                                    volume = volume.floatValue.toInt(),
                                    soundOn = sound.value,
                                    clockOn = clock.value,
                                    clock24Hour = clock24.value,
                                    voiceOn = voiceEnabled.value,
                                    quietHoursOn = quietHours.value,
                                    weatherOn = showWeather.value,
                                    networkWeatherOn = networkWeather.value,
                                    textScaleIndex = textSizeIndex.value,
                                    dateStyleIndex = dateFormat.value,
                                    temperatureFahrenheit = fahrenheit.value,
                                    selectedCity = city.value,
                                    forecastMinutes = interval.value,
                                    transition = transition.value,
                                    showNewestOnly = newest.value,
                                    showInactiveClocks = standbyClock.value,
                                    keepScreenOnOn = keepAwake.value,
                                    autoStartOn = boot.value,
                                    onZoneChange = {
                                        zone.value = it
                                        manualZone.value = true
                                    },
                                    onLocationChange = { location.value = it },
                                    onBrightnessChange = { brightness.floatValue = it.toFloat() },
                                    onVolumeChange = { volume.floatValue = it.toFloat() },
                                    onSoundOnChange = { sound.value = it },
                                    onClockOnChange = { clock.value = it },
                                    onClock24Change = { clock24.value = it },
                                    onVoiceOnChange = { voiceEnabled.value = it },
                                    onQuietHoursOnChange = { quietHours.value = it },
                                    onWeatherOnChange = { showWeather.value = it },
                                    onNetworkWeatherOnChange = { networkWeather.value = it },
                                    onTextScaleIndexChange = { textSizeIndex.value = it },
                                    onDateStyleIndexChange = { dateFormat.value = it },
                                    onTemperatureUnitChange = { fahrenheit.value = it },
                                    onCityChange = { city.value = it },
                                    onForecastMinutesChange = { interval.value = it },
                                    onTransitionChange = { transition.value = it },
                                    onNewestOnlyChange = { newest.value = it },
                                    onInactiveClocksChange = { standbyClock.value = it },
                                    onKeepScreenOnChange = { keepAwake.value = it },
                                    onAutoStartChange = { boot.value = it },
                                    refreshKey = settingsSavedSignal.value,
                                    adminStatus = "",
                                    adminBusy = false,
                                    allowWifiAdmin = false,
                                    onPickWifi = {},
                                    onFirmwareUpdate = {},
                                    onReboot = {},
                                    onFactoryReset = {},
                                    onSaveNetwork = {}
                                )
                                else -> {
                                    // Any step outside 0 to 6 shows only the step-7 title.
                                    StepTitle("7", titles[7], titleSize = setupTitleSize)
                                    Spacer(Modifier.height(18.dp))
                                }
                            }
                    }
                    // Outer padding grows on tablet, to 48dp on the sides, 54dp at the top and
                    // 40dp at the bottom. Otherwise it is 24dp all round.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(
                                start = setupPadding,
                                top = if (tablet) 54.dp else 24.dp,
                                end = setupPadding,
                                bottom = if (tablet) 40.dp else 24.dp
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The language button is shown only on step 0. Back always goes through
                        // `goBack`, so the Wi-Fi and pairing rules apply here too.
                        MemoTabletSetupHeader(
                            showLanguage = step.value == 0,
                            compact = setupCompact,
                            onChooseLanguage = { chooseLanguage.value = true },
                            onBack = ::goBack
                        )
                        Spacer(Modifier.height(20.dp))
                        // The progress bar is hidden during the Wi-Fi detour from pairing, because
                        // `step` there does not reflect the user's real position.
                        if (!wifiFromPairing.value) {
                            MemoTabletSetupProgress(
                                stepIndex = step.value,
                                compact = setupCompact
                            )
                            Spacer(Modifier.height(20.dp))
                        }
                        if (tablet) {
                            // The row takes the space left below the header, is capped at 1120dp
                            // wide, and splits into two equal panes 48dp apart.
                            Row(
                                Modifier
                                    .weight(1f)
                                    .widthIn(max = 1120.dp)
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(48.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The art fills its pane but is capped at 520dp square and
                                    // centred.
                                    MemoTabletSetupArt(
                                        scene = scene,
                                        modifier = Modifier
                                            .sizeIn(maxWidth = 520.dp, maxHeight = 520.dp)
                                            .fillMaxSize()
                                    )
                                }
                                // The nested `BoxWithConstraints` exposes the right pane's own
                                // `maxHeight`, which the inner columns below use as their minimum
                                // height.
                                BoxWithConstraints(
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                ) {
                                    // Steps 1 and 2 stay top-aligned because they hold interactive
                                    // panels. Other steps are centred vertically. The minimum
                                    // height of `maxHeight` inside the scroll lets short content
                                    // fill and centre within the pane, while longer content still
                                    // scrolls.
                                    Column(
                                        Modifier
                                            .fillMaxHeight()
                                            .verticalScroll(scrollState),
                                        horizontalAlignment = Alignment.Start,
                                        content = if (step.value == 1 || step.value == 2) {
                                            {
                                                // `maxHeight` here is the right pane's height from
                                                // the nested scope, not the screen's.
                                                Column(Modifier.heightIn(min = maxHeight)) {
                                                    columnContent()
                                                }
                                            }
                                        } else {
                                            {
                                                Column(
                                                    Modifier.heightIn(min = maxHeight),
                                                    verticalArrangement = Arrangement.Center
                                                ) {
                                                    columnContent()
                                                }
                                            }
                                        }
                                    )
                                }
                            }
                        } else {
                            // Without the tablet layout, art and step content share one scroll
                            // with 22dp gaps, so the fixed 260dp art scrolls away with the
                            // content.
                            Column(
                                Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .verticalScroll(scrollState),
                                verticalArrangement = Arrangement.spacedBy(22.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                MemoTabletSetupArt(
                                    scene = scene,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(260.dp)
                                )
                                // The phone layout has no centring branch, so every step here is
                                // top-aligned below the art.
                                columnContent()
                            }
                        }
                    }
    }
}
