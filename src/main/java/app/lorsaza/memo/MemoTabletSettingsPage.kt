/*
 * Renders the body of one tablet settings page, chosen by settingsPage: 2 is the display page, 4
 * hands off to the supplied network panel, 5 is help topics with a copyable support summary, and 6
 * lists system information. Every other page number draws nothing. The panel keeps no settings of
 * its own. It reads and writes state holders owned by the caller, so a change made here reaches
 * the rest of the screen on the next recomposition. Each user edit first writes the new value into
 * its holder and then calls saveSettings, which hands every persisted holder to
 * displayAppSaveSettings in one call.
 */
package app.lorsaza.memo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.SharedPreferences
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * Mutable holders are shared with the caller and changed in place. Plain values such as
 * syncStatus, statusTime, settingsTime and active are fixed when the instance is built, so the
 * caller must build a new panel for them to change on screen.
 */
internal class MemoTabletSettingsPage(
    val prefs: SharedPreferences,
    val locale: String,
    val client: MemoClient,
    val portraitSettings: Boolean,
    val scope: CoroutineScope,
    val networkPanel: @Composable () -> Unit,
    val syncStatus: String,
    val lastSuccessfulSync: String,
    val activity: MainActivity,
    val settingsPage: MutableIntState,
    val brightness: MutableFloatState,
    val name: MutableState<String>,
    val location: MutableState<String>,
    val zone: MutableState<String>,
    val manualZone: MutableState<Boolean>,
    val volume: MutableFloatState,
    val sound: MutableState<Boolean>,
    val clock: MutableState<Boolean>,
    val clock24: MutableState<Boolean>,
    val voiceEnabled: MutableState<Boolean>,
    val quietHours: MutableState<Boolean>,
    val showWeather: MutableState<Boolean>,
    val networkWeather: MutableState<Boolean>,
    val textSizeIndex: MutableIntState,
    val dateFormat: MutableIntState,
    val fahrenheit: MutableState<Boolean>,
    val city: MutableState<WeatherCity?>,
    val interval: MutableIntState,
    val transition: MutableState<String>,
    val newest: MutableState<Boolean>,
    val standbyClock: MutableState<Boolean>,
    val keepAwake: MutableState<Boolean>,
    val boot: MutableState<Boolean>,
    val step: MutableIntState,
    val settingsSavedSignal: MutableIntState,
    val statusTime: ZonedDateTime,
    val connection: MutableState<MemoConnection?>,
    val weather: MutableState<MemoWeather?>,
    val cityQuery: MutableState<String>,
    val cities: MutableState<List<WeatherCity>>,
    val error: MutableState<String?>,
    val busy: MutableState<Boolean>,
    val manifest: MutableState<MemoSync?>,
    val settingsTime: String,
    val active: List<Pair<MemoNote, Occurrence?>>,
    val systemInformation: State<MemoSystemInformation?>,
) {
    // The operator lets the caller write panel(scope) inside composition. The when picks the page
    // from settingsPage.intValue on every recomposition, so changing that holder switches pages
    // immediately.
    @Composable
    operator fun invoke(panelScope: ColumnScope) {
        when (settingsPage.intValue) {
            2 -> {
                // The second lambda only updates the in-memory brightness. Persisting is left to
                // the third lambda, the only one of the three that calls saveSettings.
                MemoTabletBrightness(brightness.floatValue, { brightness.floatValue = it }, { saveSettings() })
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // Built once and placed with a different modifier in each layout below, so
                // portrait and landscape share the same two chips. Each chip is selected when
                // standbyClock equals its own boolean, so exactly one of Clock and Blank is ever
                // highlighted.
                val standbyChoices: @Composable (Modifier) -> Unit = { modifier ->
                    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(
                            true to tr("Clock", "时钟", locale),
                            false to tr("Blank", "空白", locale),
                        ).forEach { (showClock, text) ->
                            FilterChip(
                                selected = standbyClock.value == showClock,
                                onClick = {
                                    standbyClock.value = showClock
                                    saveSettings()
                                },
                                label = { Text(text) },
                            )
                        }
                    }
                }
                // Portrait stacks the label above full-width chips. Otherwise the label takes
                // weight 1f in a row of at least 48dp, which pushes the chips to the trailing
                // edge.
                if (portraitSettings) {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(tr("When there are no Memos", "没有 Memo 时", locale))
                        standbyChoices(Modifier.fillMaxWidth())
                    }
                } else {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(tr("When there are no Memos", "没有 Memo 时", locale), Modifier.weight(1f))
                        standbyChoices(Modifier)
                    }
                }
                // Like every toggle on this page, it writes the holder before saving, so the saved
                // snapshot already holds the new value.
                Toggle(tr("Show clock and date", "显示日期和时间", locale), clock.value) {
                    clock.value = it
                    saveSettings()
                }
                Toggle(tr("Use 24-hour format", "使用 24 小时制", locale), clock24.value) {
                    clock24.value = it
                    saveSettings()
                }
                // Sample of each date pattern rendered with the current status time
                val dateSamples =
                    listOf("MMM d", "dd/MM", "MM/dd").map {
                        // Locale.US keeps month abbreviations in English whatever the device
                        // language. For example, a status time on 5 March renders as "Mar 5",
                        // "05/03" and "03/05".
                        statusTime.format(DateTimeFormatter.ofPattern(it, Locale.US))
                    }
                // The state is remembered at this point in the composition, so the menu closes
                // whenever the page leaves composition.
                val dateMenuOpen = remember { mutableStateOf(false) }
                Box {
                    MemoTabletSettingRow(
                        tr("Date format", "日期格式", locale),
                        dateSamples[dateFormat.intValue.coerceIn(dateSamples.indices)],
                    ) { dateMenuOpen.value = true }
                    // The menu sits in the same Box as the row, so it anchors to that row.
                    DropdownMenu(
                        expanded = dateMenuOpen.value,
                        onDismissRequest = { dateMenuOpen.value = false },
                        modifier = Modifier.align(Alignment.BottomEnd),
                    ) {
                        // Each item stores its own index, saves, and only then closes the menu.
                        dateSamples.forEachIndexed { index, sample ->
                            DropdownMenuItem(
                                text = { Text(sample) },
                                onClick = {
                                    dateFormat.intValue = index
                                    saveSettings()
                                    dateMenuOpen.value = false
                                },
                            )
                        }
                    }
                }
                Toggle(tr("Show weather", "显示天气", locale), showWeather.value) {
                    showWeather.value = it
                    saveSettings()
                }
                // The token is read here because city search needs it. Without a connection token,
                // the city picker below is not offered.
                val token = connection.value?.token
                if (showWeather.value) {
                    Toggle(tr("Use Fahrenheit", "使用华氏温度", locale), fahrenheit.value) {
                        fahrenheit.value = it
                        saveSettings()
                    }
                    // Local open and closed state for the location section, which starts closed
                    // each time the page is composed.
                    val locationOpen = remember { mutableStateOf(false) }
                    // Back is intercepted only while the section is open, so the first back press
                    // collapses it and a later one goes back as usual.
                    BackHandler(locationOpen.value) { locationOpen.value = false }
                    // The whole row is one button, and its children merge into a single
                    // accessibility node with its own description.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button) { locationOpen.value = !locationOpen.value }
                            .padding(vertical = 8.dp)
                            .semantics(mergeDescendants = true) {
                                contentDescription = tr("Change weather location", "修改天气位置", locale)
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = if (networkWeather.value) {
                                tr("Weather follows this display’s network location.", "天气跟随此屏幕的网络位置。", locale)
                            } else {
                                tr("Weather follows the selected city.", "天气跟随所选城市。", locale)
                            },
                            modifier = Modifier.weight(1f),
                            color = SecondaryInk,
                            fontSize = 16.sp,
                            letterSpacing = 0.sp,
                            lineHeight = 24.sp,
                        )
                        // The chevron turns 90 degrees while the section is open, matching the
                        // help topics on page 5.
                        Icon(
                            painter = painterResource(R.drawable.memo_proto_chevron),
                            contentDescription = null,
                            modifier = Modifier
                                .size(18.dp)
                                .rotate(if (locationOpen.value) 90f else 0f),
                            tint = SecondaryInk,
                        )
                    }
                    if (locationOpen.value) {
                        Toggle(
                            tr("Use network location for weather", "按网络所在地显示天气", locale),
                            networkWeather.value,
                        ) {
                            // Switching source also drops the current weather, so a reading for
                            // the old source is not kept next to the new setting.
                            networkWeather.value = it
                            weather.value = null
                            saveSettings()
                        }
                        // The location name appears only while a weather value is present, so it
                        // disappears right after any change that clears weather.
                        weather.value?.locationName?.let { Text(it) }
                        val uriHandler = LocalUriHandler.current
                        TextButton(onClick = {
                            uriHandler.openUri("https://www.vendor.example/downloads/notes/weather-sources.html")
                        }) {
                            Text("Weather sources")
                        }
                        // Picking a city only matters when network location is off, and searching
                        // needs the token, so both must hold.
                        if (!networkWeather.value && token != null) {
                            // If a city is already chosen, it is shown with a Clear button that
                            // removes it and the weather it produced.
                            city.value?.let { selected ->
                                Text("${selected.name} · ${selected.country}")
                                TextButton(onClick = {
                                    city.value = null
                                    weather.value = null
                                    saveSettings()
                                }) {
                                    Text(tr("Clear", "清除", locale))
                                }
                            }
                            // Input is capped at 100 characters. Each edit clears the previous
                            // results, so the list below is never shown for text other than what
                            // was searched.
                            OutlinedTextField(
                                value = cityQuery.value,
                                onValueChange = {
                                    cityQuery.value = it.take(100)
                                    cities.value = emptyList()
                                },
                                label = { Text(tr("City", "城市", locale)) },
                                singleLine = true,
                            )
                            // The search runs through displayAppAction together with busy and
                            // error. Because the button's enabled check reads busy, it cannot
                            // start a second search while busy is set.
                            OutlinedButton(
                                onClick = {
                                    displayAppAction(scope, busy, error, locale) {
                                        // The query is trimmed before it is sent, matching the
                                        // length check that enables the button.
                                        val searched = cityQuery.value
                                        val results = client.searchCities(token, searched.trim())
                                        // Results are kept only while the field still holds the
                                        // text that was searched.
                                        if (cityQuery.value == searched) {
                                            cities.value = results
                                            // An empty result is reported through error rather than
                                            // silently leaving no options.
                                            if (results.isEmpty()) {
                                                error.value = tr("No cities found", "未找到城市", locale)
                                            }
                                        }
                                    }
                                },
                                enabled = cityQuery.value.trim().length >= 2 && !busy.value,
                            ) {
                                Text(tr("Search", "搜索", locale))
                            }
                            // Choosing a result sets the city, drops the old weather, clears the
                            // options and the query, and saves, all in that order within one
                            // click.
                            cities.value.forEach { option ->
                                TextButton(onClick = {
                                    city.value = option
                                    weather.value = null
                                    cities.value = emptyList()
                                    cityQuery.value = ""
                                    saveSettings()
                                }) {
                                    Text("${option.name} · ${option.country}")
                                }
                            }
                        }
                        // Done only collapses the section; every change inside it was already
                        // saved when it was made.
                        TextButton(onClick = { locationOpen.value = false }) {
                            Text(tr("Done", "完成", locale))
                        }
                    }
                }
            }
            // Page 4 is entirely the caller's composable.
            4 -> networkPanel()
            5 -> {
                // Holds the English title of the one open topic, or null. Tapping the open topic
                // closes it, and tapping another switches to that one.
                val expanded = remember { mutableStateOf<String?>(null) }
                listOf(
                    "Connect a phone" to "连接手机",
                    "Read and pause Memos" to "阅读和暂停 Memo",
                    "Privacy" to "隐私",
                ).forEach { (english, chinese) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable(role = Role.Button) {
                                // The English string is the key, so the when below must match
                                // these exact titles.
                                expanded.value = if (expanded.value == english) null else english
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The chevron turns 90 degrees while its topic is expanded.
                        Icon(
                            painter = painterResource(R.drawable.memo_proto_chevron),
                            contentDescription = null,
                            modifier = Modifier
                                .size(16.dp)
                                .rotate(if (expanded.value == english) 90f else 0f),
                            tint = Ink,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(tr(english, chinese, locale))
                    }
                    // In the when below, the else branch is what shows the privacy text. A new
                    // topic added to the list without its own branch would also show that text.
                    if (expanded.value == english) {
                        Text(
                            text = when (english) {
                                "Connect a phone" -> tr("Pair in the Connect tab, then send a Memo from your phone. Confirm the connection on this display.", "在连接页面配对，在此屏幕确认后即可从手机发送 Memo。", locale)
                                "Read and pause Memos" -> tr("Tap the screen to show playback controls. Choose Pause to keep the current Memo on screen.", "轻触屏幕显示播放工具，选择暂停以保留当前 Memo。", locale)
                                else -> tr("Only paired devices receive your Memos. Disconnect to remove local copies.", "只有配对的设备能接收 Memo，解绑后清除本机副本。", locale)
                            },
                            modifier = Modifier.padding(start = 24.dp, bottom = 12.dp),
                            color = SecondaryInk,
                            fontSize = 16.sp,
                            lineHeight = 24.sp,
                        )
                    }
                }
                // The label switches to the copied text after a successful copy and stays that way
                // until this page leaves composition.
                val copied = remember { mutableStateOf(false) }
                // The summary is rebuilt on each recomposition from the app name and build, the
                // Android release, syncStatus, the manifest revision (0 when there is no manifest)
                // and lastSuccessfulSync. Only the labels between fields are translated.
                val support = "Example Notes 0.3.10 (23) · Android ${Build.VERSION.RELEASE} · $syncStatus · " +
                    tr("Sync revision", "同步版本", locale) + " ${manifest.value?.revision ?: 0} · " +
                    tr("Last successful sync", "上次成功同步", locale) + " $lastSuccessfulSync"
                MemoTabletSecondaryButton(
                    if (copied.value) {
                        tr("Copied", "已复制", locale)
                    } else {
                        tr("Copy support summary", "复制支持摘要", locale)
                    },
                ) {
                    // The state takes isSuccess directly, so a failed copy sets it back to false
                    // and the button shows the copy label again.
                    copied.value = copyToClipboard(activity, support).isSuccess
                }
            }
            6 -> {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The app name falls back to a fixed string while systemInformation is null.
                    MemoTabletInfoRow(
                        tr("App", "应用", locale),
                        systemInformation.value?.appName ?: "Example Notes",
                    )
                    // Each missing piece falls back on its own. A present record with no version
                    // still shows its real build number, and with no record at all the whole fixed
                    // string is used.
                    MemoTabletInfoRow(
                        tr("Build", "版本", locale),
                        systemInformation.value?.let { "${it.appVersion ?: "0.3.10"} (${it.appBuild ?: 23L})" }
                            ?: "0.3.10 (23)",
                    )
                    // Shows the same status text that goes into the support summary on page 5.
                    MemoTabletInfoRow(
                        tr("Connection", "连接", locale),
                        syncStatus,
                    )
                    MemoTabletInfoRow(
                        tr("Last successful sync", "上次成功同步", locale),
                        lastSuccessfulSync,
                    )
                    // Pairs the settings-time text with the current zone value, so a manual zone
                    // change shows here on the next recomposition.
                    MemoTabletInfoRow(tr("Screen time", "屏幕时间", locale), "$settingsTime · ${zone.value}")
                    // Counts the note and occurrence pairs passed in when the panel was built.
                    MemoTabletInfoRow(tr("Active Memos", "有效 Memo", locale), active.size.toString())
                    // The storage summary gets this page's label function and row renderer, so its
                    // rows look and translate like the rows above.
                    MemoStorageSummary(
                        activity,
                        systemInformation.value,
                        { english: String, chinese: String -> tr(english, chinese, locale) },
                    ) { title: String, value: String ->
                        MemoTabletInfoRow(title, value)
                    }
                }
            }
            else -> Unit
        }
    }

    // Sends every persisted holder in one call, so each save writes a full snapshot rather than
    // only the field that changed. Callers must update their holder before calling this, or the
    // old value is written.
    private fun saveSettings() {
        displayAppSaveSettings(
            prefs, locale, name, location, zone, manualZone, brightness, volume, sound, clock, clock24,
            voiceEnabled, quietHours, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city,
            client, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal,
        )
    }

    // Returns a Result instead of throwing. A missing clipboard service fails checkNotNull, and
    // that or any exception from setPrimaryClip becomes a failure for the click handler to read.
    private fun copyToClipboard(
        activity: MainActivity,
        text: String,
    ) = runCatching {
        // The clip is plain text labelled with the app name.
        checkNotNull(activity.getSystemService(ClipboardManager::class.java))
            .setPrimaryClip(ClipData.newPlainText("Example Notes", text))
    }
}
