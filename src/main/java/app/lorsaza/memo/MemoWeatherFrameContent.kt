/*
 * Draws one frame of the memo screen inside a caller's Box: either a standby clock with the date,
 * weather and an empty-state message, or playback of the active memos, followed by an overlay
 * chosen by whether a memo is selected. Plain values are read as they stand. Mutable state holders
 * are read for their current values, and the holders themselves are handed on to the content and
 * action objects built here, so those objects can write back to shared state. The overlay is a
 * settings button when nothing is selected, and a text-size menu plus an animated bottom dock
 * otherwise. The overlays are drawn after the main content in the same BoxScope, so they sit on
 * top of it.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Plain fields such as active, selected, time and temperature are fixed for one instance. The
 * Mutable*State fields are shared holders: reading them during invoke subscribes the composition
 * to their changes, and the builders below receive the holder objects rather than their current
 * values.
 */
internal class MemoWeatherFrameContent(
    private val usingClockStandby: Boolean,
    private val active: List<Pair<MemoNote, Occurrence>>,
    private val selectedPlayback: MemoPlaybackKey?,
    private val reduceMotion: Boolean,
    private val selected: MemoNote?,
    private val connectionState: MutableState<MemoConnection?>,
    private val readingPageState: MutableIntState,
    private val confirmableKeysState: MutableState<Set<String>?>,
    private val receiptStore: MemoDisplayReceipts,
    private val prefs: SharedPreferences,
    private val locale: String,
    private val client: MemoClient,
    private val receiptsState: MutableState<List<PendingDisplayReceipt>>,
    private val cache: DisplayCache,
    private val textSizeIndexState: MutableIntState,
    private val nowState: MutableLongState,
    private val receiptErrorState: MutableState<Boolean>,
    private val settingsPageState: MutableIntState,
    private val dockState: MutableState<Boolean>,
    private val stepState: MutableIntState,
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
    private val dateFormatState: MutableIntState,
    private val fahrenheitState: MutableState<Boolean>,
    private val cityState: MutableState<WeatherCity?>,
    private val intervalState: MutableIntState,
    private val transitionState: MutableState<String>,
    private val newestState: MutableState<Boolean>,
    private val standbyClockState: MutableState<Boolean>,
    private val keepAwakeState: MutableState<Boolean>,
    private val bootState: MutableState<Boolean>,
    private val settingsSavedSignalState: MutableIntState,
    private val playbackDockHeightState: MutableState<Dp>,
    private val time: String?,
    private val date: String?,
    private val temperature: String?,
    private val condition: MemoWeatherCondition,
    private val showTextSizesState: MutableState<Boolean>,
    private val dockSignalState: MutableIntState,
    private val displayDensity: Density,
    private val dockHasFocusState: MutableState<Boolean>,
    private val activeIds: List<String>,
    private val shownId: String?,
    private val textSizeFocus: FocusRequester,
    private val arrivingIdState: MutableState<String?>,
    private val currentIdState: MutableState<String?>,
    private val pausedState: MutableState<Boolean>,
) {
    // Must be called from composition with the BoxScope of the enclosing Box, because the overlay
    // modifiers align against that scope. priorityTop and chromeBottom are only passed on to the
    // memo renderer.
    @Composable
    operator fun invoke(boxScope: BoxScope, priorityTop: Dp, chromeBottom: Dp) {
    // Read once here for the renderer's read key, which is null when there is no connection. The
    // standby branch reads connectionState again, so both reads subscribe to the same state.
    val connection = connectionState.value
    // The renderer receives the settings, receipt and page holders, so content drawn inside
    // playback can change them. It is built on every invoke and then handed to MemoDisplayPlayback
    // as its reading content.
    val renderMemo = MemoDisplayRenderMemo(
        selected = selected,
        readingPage = readingPageState,
        renderedBinding = connection?.token,
        confirmableKeys = confirmableKeysState,
        active = active,
        receiptStore = receiptStore,
        prefs = prefs,
        locale = locale,
        client = client,
        priorityTop = priorityTop,
        chromeBottom = chromeBottom,
        receiptsState = receiptsState,
        cache = cache,
        textSizeIndex = textSizeIndexState,
        connection = connectionState,
        now = nowState,
        receiptError = receiptErrorState,
        settingsPage = settingsPageState,
        dock = dockState,
        step = stepState,
        name = nameState,
        location = locationState,
        zone = zoneState,
        manualZone = manualZoneState,
        brightness = brightnessState,
        volume = volumeState,
        sound = soundState,
        clock = clockState,
        clock24 = clock24State,
        voiceEnabled = voiceEnabledState,
        quietHours = quietHoursState,
        showWeather = showWeatherState,
        networkWeather = networkWeatherState,
        dateFormat = dateFormatState,
        fahrenheit = fahrenheitState,
        city = cityState,
        interval = intervalState,
        transition = transitionState,
        newest = newestState,
        standbyClock = standbyClockState,
        keepAwake = keepAwakeState,
        boot = bootState,
        settingsSavedSignal = settingsSavedSignalState,
        playbackDockHeight = playbackDockHeightState,
    )
    // usingClockStandby picks one of the two main layouts. The overlay after this when is drawn in
    // both cases.
    when {
        usingClockStandby -> {
            // safeDrawingPadding keeps the clock clear of system bars and cutouts before the extra
            // 24dp margin is added. The spaced arrangement centres the whole group vertically with
            // 12dp gaps between its items.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // time and date are asserted non-null with !!, so both must be supplied whenever
                // usingClockStandby is true, or composition throws.
                Text(
                    text = time!!,
                    color = Ink,
                    fontSize = 80.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = date!!, color = SecondaryInk)
                    // Without a temperature, both the separator dot and the weather indicator are
                    // left out, so the row shows only the date.
                    temperature?.let {
                        Text(text = "·", color = SecondaryInk)
                        MemoWeatherIndicator(condition, it)
                    }
                }
                Text(text = tr("No new Memos yet", "暂无新 Memo", locale), color = SecondaryInk)
                // The button only appears while no connection exists. Once connectionState gets a
                // value, the next recomposition removes it.
                if (connectionState.value == null) {
                    Button(
                        onClick = remember(prefs, locale, client) {
                            OpenFirstPairingAction(
                                settingsPageState,
                                dockState,
                                stepState,
                                prefs,
                                locale,
                                nameState,
                                locationState,
                                zoneState,
                                manualZoneState,
                                brightnessState,
                                volumeState,
                                soundState,
                                clockState,
                                clock24State,
                                voiceEnabledState,
                                quietHoursState,
                                showWeatherState,
                                networkWeatherState,
                                textSizeIndexState,
                                dateFormatState,
                                fahrenheitState,
                                cityState,
                                client,
                                intervalState,
                                transitionState,
                                newestState,
                                standbyClockState,
                                keepAwakeState,
                                bootState,
                                settingsSavedSignalState,
                            )
                        },
                        content = { ConnectPhoneLabel(locale) },
                    )
                }
            }
        }
        else -> MemoDisplayPlayback(
            active = active,
            selected = selectedPlayback,
            displayId = connectionState.value?.display?.id,
            transition = transitionState.value,
            instant = reduceMotion,
            content = { renderMemo(it) },
        )
    }
    // With nothing selected, only the settings button is overlaid. With a memo selected, the
    // text-size menu and the dock are overlaid instead, so the button and the dock never appear
    // together.
    if (selected == null) {
        // Insets are applied only for the top and horizontal sides, because the button sits in the
        // top-right corner and the bottom inset would not move it.
        Box(
            modifier = with(boxScope) { Modifier.align(Alignment.TopEnd) }
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                .padding(top = 16.dp, end = 24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 64dp clickable box is larger than the 32dp icon, which gives a bigger touch
            // target with the icon centred. The remember call has no keys, so SettingsClickAction
            // is created once and keeps the settingsPageState and dockState objects from the first
            // invoke.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clickable(
                        role = Role.Button,
                        onClick = remember { SettingsClickAction(settingsPageState, dockState) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription carries the localized label for accessibility, since the icon
                // has no visible text.
                Icon(
                    painter = painterResource(R.drawable.memo_tablet_settings),
                    contentDescription = tr("Settings", "设置", locale),
                    modifier = Modifier.size(32.dp),
                    tint = BrandBlue,
                )
            }
        }
    } else {
        // showTextSizesState is read here, so toggling it adds or removes the menu on the next
        // recomposition.
        if (showTextSizesState.value) {
            // The bottom padding depends on the system font scale. For example, at 1.3 it stays
            // 84dp, while at 1.5 or above it becomes 160dp. The width is capped at 260dp so the
            // menu does not stretch across wide screens.
            Surface(
                modifier = with(boxScope) { Modifier.align(Alignment.BottomEnd) }
                    .safeDrawingPadding()
                    .padding(end = 20.dp, bottom = if (LocalDensity.current.fontScale >= 1.5f) 160.dp else 84.dp)
                    .widthIn(max = 260.dp)
                    .pointerInput(Unit) {
                        // Keyed on Unit, this block starts once and keeps running across
                        // recompositions. Each gesture begins by consuming the first down in the
                        // Main pass, after the menu's rows have taken their own press and before
                        // the dock's tap handler behind the menu sees it, so a press on the menu
                        // neither closes it nor toggles the dock.
                        awaitEachGesture {
                            awaitFirstDown(pass = PointerEventPass.Main).consume()
                            // Up to 24 further events are watched in the Initial pass, and the
                            // gesture ends as soon as one shows every pointer released. For
                            // example, a tap whose release is the second event ends after two
                            // reads.
                            repeat(24) {
                                if (awaitPointerEvent(pass = PointerEventPass.Initial).changes.all { !it.pressed }) {
                                    return@awaitEachGesture
                                }
                            }
                            // If pointers are still down after those 24 events, six more events
                            // are read in the default Main pass without consuming anything.
                            // awaitEachGesture then waits for every pointer to lift before it
                            // starts the next gesture.
                            repeat(6) {
                                awaitPointerEvent()
                            }
                        }
                    },
                shape = RoundedCornerShape(13.dp),
                color = Paper,
                shadowElevation = 1.dp,
                content = {
                    MemoTextSizeSettings(
                    locale,
                    prefs,
                    client,
                    textSizeIndexState,
                    nameState,
                    locationState,
                    zoneState,
                    manualZoneState,
                    brightnessState,
                    volumeState,
                    soundState,
                    clockState,
                    clock24State,
                    voiceEnabledState,
                    quietHoursState,
                    showWeatherState,
                    networkWeatherState,
                    dateFormatState,
                    fahrenheitState,
                    cityState,
                    intervalState,
                    transitionState,
                    newestState,
                    standbyClockState,
                    keepAwakeState,
                    bootState,
                    stepState,
                    settingsSavedSignalState,
                    dockSignalState,
                )()
                },
            )
        }
        // visible reads dockState, so the dock animates in or out whenever that holder changes.
        // The content stays composed until the exit animation finishes.
        AnimatedVisibility(
            visible = dockState.value,
            modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) }
                .safeDrawingPadding()
                .padding(16.dp),
            enter = if (reduceMotion) {
                // With reduceMotion, entry is only a 110ms fade with no movement.
                fadeIn(animationSpec = tween(110))
            } else {
                // The slide lambda returns the dock's full height, so the dock starts one height
                // below its resting place and rises over 380ms while fading in over 320ms.
                slideInVertically(animationSpec = tween(380)) { it } +
                    fadeIn(animationSpec = tween(320))
            },
            exit = if (reduceMotion) {
                // The reduced exit is a 90ms fade, shorter than the 110ms entry.
                fadeOut(animationSpec = tween(90))
            } else {
                // The exit mirrors the entry: the dock slides down by its full height over 320ms
                // and fades out over 260ms, so it is fully transparent before the slide ends.
                slideOutVertically(animationSpec = tween(320)) { it } +
                    fadeOut(animationSpec = tween(260))
            },
            content = {
                DockAnimatedContent(
                displayDensity,
                playbackDockHeightState,
                dockHasFocusState,
                activeIds,
                shownId,
                textSizeFocus,
                locale,
                arrivingIdState,
                currentIdState,
                dockSignalState,
                pausedState,
                showTextSizesState,
                settingsPageState,
                dockState,
            )
            },
        )
    }
}
}
