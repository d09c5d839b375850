/*
 * Lays out the display's settings screen: a header row, then a category sidebar beside a scrolling
 * body whose panels depend on the selected page. displaySettingsContent reads the available width
 * once and turns it into compact and showTime flags, which it passes down so all three parts size
 * themselves the same way. The sidebar writes the shared settingsPage state when a tab is tapped,
 * and displayBody reads that state on recomposition to choose its title and panels. The many
 * settings values are caller-owned state holders passed through unchanged, so a write made by any
 * panel, the sidebar or the back action is seen everywhere on the next recomposition.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import android.media.SoundPool
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** Settings screen layout: header row, then the category sidebar beside the scrolling page body. */
@Composable
internal fun BoxWithConstraintsScope.displaySettingsContent(
    prefs: SharedPreferences,
    locale: String,
    client: MemoClient,
    settingsTime: String?,
    deviceEditor: MutableState<DeviceEditor>,
    settingsPage: MutableIntState,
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
    keepAwake: MutableState<Boolean>,
    boot: MutableState<Boolean>,
    step: MutableIntState,
    settingsSavedSignal: MutableIntState,
    settingsScroll: ScrollState,
    sidebarScroll: ScrollState,
    tabOrder: List<Int>,
    restoreEditorFocus: MutableState<DeviceEditor?>,
    icons: List<Int>,
    tabs: List<String>,
    subtitle: String,
    roomFocus: FocusRequester,
    naming: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit,
    zoneFocus: FocusRequester,
    zonePicker: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit,
    draftRoom: MutableState<String>,
    draftLocation: MutableState<String>,
    draftZone: MutableState<String>,
    draftZoneSearch: MutableState<String>,
    chooseLanguage: MutableState<Boolean>,
    power: MemoDisplayPower?,
    activity: MainActivity,
    sleepDisplay: MutableState<Boolean>,
    dock: MutableState<Boolean>,
    voiceEngine: MutableState<TextToSpeech?>,
    powerAction: MutableState<DisplayPowerAction?>,
    pairPanel: @Composable () -> Unit,
    scope: CoroutineScope,
    sounds: SoundPool,
    networkPanel: @Composable () -> Unit,
    connection: MutableState<MemoConnection?>,
    online: MutableState<Boolean>,
    forget: MutableState<Boolean>,
    weather: MutableState<MemoWeather?>,
    cityQuery: MutableState<String>,
    cities: MutableState<List<WeatherCity>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    voiceReady: MutableState<Boolean>,
    sample: Int,
    chimeReady: MutableState<Boolean>,
    help: MutableState<String?>,
    manifest: MutableState<MemoSync?>,
    cache: DisplayCache,
    manualZone: MutableState<Boolean>,
    statusTime: java.time.ZonedDateTime,
    syncStatus: String,
    lastSuccessfulSync: String,
    active: List<Pair<MemoNote, Occurrence?>>,
    systemInformation: androidx.compose.runtime.State<MemoSystemInformation?>,
) {
    // Widths below 600dp use the compact layout, and the header clock needs at least 500dp. So at
    // 480dp the layout is compact with no time, at 550dp it is compact with the time shown, and at
    // 700dp it is full size with the time.
    val compact = maxWidth < 600.dp
    val showTime = maxWidth >= 500.dp
    val horizontalPadding = if (compact) 10.dp else 24.dp
    // The sidebar takes 24% of the width, clamped to 86–256dp. At 300dp it would be 72dp and is
    // raised to 86dp, at 800dp it is 192dp, and at 1200dp it would be 288dp and is capped at
    // 256dp.
    val sidebarWidth = (maxWidth * 0.24f).coerceIn(86.dp, 256.dp)
    // Horizontal padding shrinks from 24dp to 10dp on compact widths.
    Column(Modifier.fillMaxSize().padding(horizontal = horizontalPadding, vertical = 8.dp)) {
        // The header gets every settings holder because its back action passes them all to
        // displayBackAction, not because it draws them.
        displaySettingsHeader(
            prefs, locale, client, settingsTime, deviceEditor, settingsPage, name, location, zone,
            brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather,
            networkWeather, textSizeIndex, dateFormat, fahrenheit, city, interval, transition, newest,
            standbyClock, keepAwake, boot, step, settingsSavedSignal, compact, showTime,
        )
        // weight(1f) gives this row all the height left below the header, so the sidebar and the
        // body can each scroll within a bounded height.
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 22.dp),
        ) {
            // The sidebar card keeps a fixed width and the body takes the rest of the row.
            Surface(
                modifier = Modifier.width(sidebarWidth),
                shape = MemoCorner,
                color = Paper,
                shadowElevation = 3.dp,
            ) {
                displaySidebar(
                    compact, sidebarScroll, tabOrder, locale, settingsPage, deviceEditor,
                    restoreEditorFocus, tabs, icons,
                )
            }
            // The body has its own ScrollState, separate from the sidebar's, so scrolling one
            // never moves the other. Nothing here resets settingsScroll when the page changes.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(settingsScroll)
                    .padding(bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 15.dp),
            ) {
                // settingsTime is nullable here, but displayBody takes a String, so orEmpty()
                // turns null into an empty string for the body.
                displayBody(
                    compact, locale, tabs, subtitle, settingsPage, prefs, client, deviceEditor,
                    restoreEditorFocus, roomFocus, naming, zoneFocus, zonePicker, name, draftRoom,
                    location, draftLocation, zone, draftZone, draftZoneSearch, chooseLanguage,
                    brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather,
                    networkWeather, textSizeIndex, dateFormat, fahrenheit, city, interval, transition,
                    newest, standbyClock, keepAwake, boot, step, settingsSavedSignal, power, activity,
                    sleepDisplay, dock, voiceEngine, powerAction, pairPanel, scope, sounds,
                    networkPanel, connection, online, forget, weather, cityQuery, cities, error, busy,
                    voiceReady, sample, chimeReady, help, manifest, cache, manualZone, statusTime,
                    syncStatus, lastSuccessfulSync, active, systemInformation, settingsTime.orEmpty(),
                )
            }
        }
    }
}

/**
 * Draws the top bar inside a single Box: a back button at the start edge, the brand in the centre
 * and, when showTime is set, the settings time at the end edge. Aligning each child separately in
 * the Box keeps the brand centred whatever the width of the back label.
 */
@Composable
internal fun displaySettingsHeader(
    prefs: SharedPreferences,
    locale: String,
    client: MemoClient,
    settingsTime: String?,
    deviceEditor: MutableState<DeviceEditor>,
    settingsPage: MutableIntState,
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
    keepAwake: MutableState<Boolean>,
    boot: MutableState<Boolean>,
    step: MutableIntState,
    settingsSavedSignal: MutableIntState,
    compact: Boolean,
    showTime: Boolean,
) {
    // The minimum height of 52dp gives the three aligned children a common row even when their own
    // heights differ.
    Box(Modifier.fillMaxWidth().heightIn(min = 52.dp), contentAlignment = Alignment.TopStart) {
        // Compact widths use the shorter back label so it does not crowd the centred brand.
        val backLabel = if (compact) {
            tr("Back", "返回", locale)
        } else {
            tr("Back to display", "返回展示", locale)
        }
        // The click lambda is rebuilt only when prefs, locale or client changes. It captures the
        // state holders, not their values, so a tap still reads the current settings through them.
        val onBack = remember(prefs, locale, client) {
            {
                displayBackAction(settingsPage, prefs,
                    locale, client, deviceEditor, name, location, zone, brightness, volume,
                    sound, clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather,
                    textSizeIndex, dateFormat, fahrenheit, city, interval, transition, newest,
                    standbyClock, keepAwake, boot, step, settingsSavedSignal)
            }
        }
        // The back button sits at the start edge, vertically centred.
        MemoTabletBack(
            backLabel,
            Modifier.align(Alignment.CenterStart),
            onBack,
        )
        MemoTabletBrand(Modifier.align(Alignment.Center))
        // Draws the time only when the width is at least 500dp, with 8dp of padding on the end
        // side.
        if (showTime) Text(settingsTime!!, Modifier.align(Alignment.CenterEnd)
            .padding(end = 8.dp), color = SecondaryInk)
    }
}

/**
 * Lists the settings categories in the order given by tabOrder. Each entry in tabOrder is a page
 * number that indexes both settingsPages and tabIcons, so every entry must be a valid index into
 * both lists. A tap closes the device editor and then stores that page number in settingsPage.
 */
@Composable
    internal fun displaySidebar(
        compact: Boolean,
        sidebarScroll: ScrollState,
        tabOrder: List<Int>,
        locale: String,
        settingsPage: MutableIntState,
        deviceEditor: MutableState<DeviceEditor>,
        restoreEditorFocus: MutableState<DeviceEditor?>,
        settingsPages: List<String>,
        tabIcons: List<Int>,
    ) {
        // selectableGroup marks the tab surfaces as one group for accessibility, and the column
        // scrolls on its own when the tabs are taller than the sidebar.
        Column(
            modifier = Modifier
                .padding(9.dp)
                .verticalScroll(sidebarScroll)
                .selectableGroup(),
        ) {
            // Small heading above the tabs, localised through tr.
            Text(
                text = tr("Settings", "设置", locale),
                color = SecondaryInk,
                fontSize = if (compact) 14.sp else 15.sp,
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 12.dp),
            )
            // Display position and page number are separate: with tabOrder [0, 2, 1], page 2 is
            // shown second, and tapping it sets settingsPage to 2, not 1.
            tabOrder.forEachIndexed { index, originalIndex ->
                val selected = settingsPage.intValue == originalIndex
                val tabLabel = settingsPages[originalIndex]
                // The selected tab asks for default focus and gets the active colour. The others
                // use the almost-white colour with dark ink.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .defaultMemoFocus(selected)
                        .memoFocusRing(MemoCorner),
                    onClick = {
                        closeDeviceEditor(settingsPage, deviceEditor, restoreEditorFocus)
                        settingsPage.intValue = originalIndex
                    },
                    shape = MemoCorner,
                    color = if (selected) MemoActivePrincipal else MemoAlmostWhite,
                ) {
                    Row(
                        modifier = Modifier.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // The icon has no content description because the tab label next to it
                        // already names the tab.
                        Icon(
                            painter = painterResource(tabIcons[originalIndex]),
                            contentDescription = null,
                            tint = if (selected) Color.White else MemoDeepInk,
                            modifier = Modifier.size(18.dp),
                        )
                        // One line with an ellipsis, because the sidebar can be as narrow as 86dp.
                        Text(
                            text = tabLabel,
                            color = if (selected) Color.White else Ink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }

/**
 * Draws the page heading, then the panels for the page in settingsPage. Each page check is a
 * separate if, so some pages stack several panels. Page 0 shows only the heading and any error.
 * Page 1 adds the connected phones, but only when a connection exists, then the general settings
 * page. Page 2 shows text size first, then the general page. Page 3 shows the alert panel and the
 * app column. Page 6 shows the general page and then the power panel. Pages 4 and 5 show the
 * general page alone.
 */
@Composable
    internal fun displayBody(
        compact: Boolean,
        locale: String,
        settingsPages: List<String>,
        subtitle: String,
        settingsPage: MutableIntState,
        prefs: SharedPreferences,
        client: MemoClient,
        deviceEditor: MutableState<DeviceEditor>,
        restoreEditorFocus: MutableState<DeviceEditor?>,
        roomFocus: FocusRequester,
        naming: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit,
        zoneFocus: FocusRequester,
        zonePicker: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit,
        name: MutableState<String>,
        draftRoom: MutableState<String>,
        location: MutableState<String>,
        draftLocation: MutableState<String>,
        zone: MutableState<String>,
        draftZone: MutableState<String>,
        draftZoneSearch: MutableState<String>,
        chooseLanguage: MutableState<Boolean>,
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
        step: MutableIntState,
        settingsSavedSignal: MutableIntState,
        power: MemoDisplayPower?,
        activity: MainActivity,
        sleepDisplay: MutableState<Boolean>,
        dock: MutableState<Boolean>,
        voiceEngine: MutableState<TextToSpeech?>,
        powerAction: MutableState<DisplayPowerAction?>,
        pairPanel: @Composable () -> Unit,
        scope: CoroutineScope,
        sounds: SoundPool,
        networkPanel: @Composable () -> Unit,
        connection: MutableState<MemoConnection?>,
        online: MutableState<Boolean>,
        forget: MutableState<Boolean>,
        weather: MutableState<MemoWeather?>,
        cityQuery: MutableState<String>,
        cities: MutableState<List<WeatherCity>>,
        error: MutableState<String?>,
        busy: MutableState<Boolean>,
        voiceReady: MutableState<Boolean>,
        sample: Int,
        chimeReady: MutableState<Boolean>,
        help: MutableState<String?>,
        manifest: MutableState<MemoSync?>,
        cache: DisplayCache,
        manualZone: MutableState<Boolean>,
        statusTime: java.time.ZonedDateTime,
        syncStatus: String,
        lastSuccessfulSync: String,
        active: List<Pair<MemoNote, Occurrence?>>,
        systemInformation: androidx.compose.runtime.State<MemoSystemInformation?>,
        settingsTime: String,
    ) {
        // The heading and subtitle share a column spaced 3dp apart, set apart from the panels that
        // follow.
        Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Page 3 groups the slideshow and sound categories under one title.
            val title = if (settingsPage.intValue == 3) {
                tr("Slideshow & sound", "轮播与声音", locale)
            } else {
                // Every other page takes its heading from settingsPages at the current index, so
                // settingsPage must stay within that list. For page 3, its list entry is not used
                // as the heading.
                settingsPages[settingsPage.intValue]
            }
            // Heading sizes drop from 37sp to 26sp, and line height from 43sp to 31sp, on compact
            // widths.
            Text(
                text = title,
                color = Ink,
                fontSize = if (compact) 26.sp else 37.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = if (compact) 31.sp else 43.sp,
            )
            // The subtitle comes from the caller and is the same on every page.
            Text(
                text = subtitle,
                color = SecondaryInk,
                fontSize = if (compact) 15.sp else 18.sp,
                lineHeight = if (compact) 20.sp else 24.sp,
            )
        }
        // Page 1 lists the phones connected to this display.
        if (settingsPage.intValue == 1) connection.value?.let { linked ->
            MemoTabletPanel(compact) { MemoConnectedPhones(client, linked, online.value, name.value, zone.value) { forget.value = true } }
        }
        // On page 2 the text size panel comes before the general settings panel drawn further
        // down.
        if (settingsPage.intValue == 2) {
            MemoTabletPanel(compact) {
                // The remembered int state starts at 0 and lives only while page 2 is in the
                // composition, because it sits inside this if. Leaving page 2 drops it, and coming
                // back starts it again at 0. The composable that MemoTextSizeSettings returns is
                // invoked at once with ().
                MemoTextSizeSettings(locale, prefs, client, textSizeIndex, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather, dateFormat, fahrenheit, city, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal, remember { mutableIntStateOf(0) })()
            }
        }
        // Page 0 gets no main panel, only the heading and any error.
        if (settingsPage.intValue != 0) {
            MemoTabletPanel(compact) {
                // Page 3 is the slideshow and sound page; MemoTabletSettingsPage draws the others.
                if (settingsPage.intValue == 3) {
                    // The alert settings get the voice engine, sound pool, chime and voice
                    // readiness flags and the sample value, which the other pages do not receive.
                    MemoTabletAlertSettings(prefs, locale, client, statusTime, voiceEnabled, voiceEngine, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, quietHours, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal, voiceReady, sleepDisplay, sounds, chimeReady, sample)
                    // DisplayAppColumnContent returns a function that is called with the panel's
                    // receiver, so its content lands in the same panel below the alert settings.
                    DisplayAppColumnContent(locale, interval, prefs, client, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal)(this)
                } else {
                    // The general page gets settingsPage together with the sync status,
                    // connection, weather search state, manifest and active notes, and it is
                    // called with the panel's receiver.
                    MemoTabletSettingsPage(prefs, locale, client, compact, scope, networkPanel, syncStatus, lastSuccessfulSync, activity, settingsPage, brightness, name, location, zone, manualZone, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal, statusTime, connection, weather, cityQuery, cities, error, busy, manifest, settingsTime, active, systemInformation)(this)
                }
            }
        }
        // The System page ends with the power panel.
        if (settingsPage.intValue == 6) {
            // On page 6 this panel comes after the general settings panel, so it ends up at the
            // bottom of the System page.
            MemoTabletPanel(compact) {
                // The power panel gets the device editor and settingsPage along with the power
                // action state, and keepAwake is passed in its own position in the argument list.
                powerPanel(prefs, locale, client, power, activity, keepAwake, name, location, zone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, interval, transition, newest, standbyClock, boot, step, settingsSavedSignal, sleepDisplay, dock, voiceEngine, deviceEditor, settingsPage, powerAction)
            }
        }
        // The error text is drawn last on every page, page 0 included, whenever error holds a
        // value. It uses the theme's error colour.
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
