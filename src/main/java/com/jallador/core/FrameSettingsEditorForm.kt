/*
 * Renders one settings section, picked by the string in section, as a column of controls for a
 * FrameSettings value. Each control builds a changed copy with settings.copy and hands it to
 * onChange; the form keeps no edited copy of its own, so the caller must pass the updated settings
 * back for controls to show the change. The seconds field text lives in its own state, so text
 * that fails validation is kept, and validity is reported through onValidChange. Time zone and
 * city choices only set timezoneOpen or cityOpen to true, and section names not matched here are
 * drawn from extraSections.
 */
package com.jallador.core

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Implementing the composable function type lets an instance be passed wherever a composable
 * lambda is expected; invoke reads all the MutableState values on each call.
 */
class FrameSettingsEditorForm(
    private val seconds: MutableState<String>,
    private val onValidChange: (Boolean) -> Unit,
    private val onChange: (FrameSettings) -> Unit,
    private val settings: FrameSettings,
    private val weatherNotice: String?,
    private val extraSections: Map<String, @Composable () -> Unit>,
    private val section: MutableState<String>,
    private val timezoneOpen: MutableState<Boolean>,
    private val cityOpen: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // Only the three listed keys get a different title; any other key, such as "Playback",
            // is shown exactly as stored.
            Text(
                when (section.value) {
                    "Display" -> "Photo display"
                    "Sound" -> "Video sound"
                    "Sleep" -> "Quiet hours"
                    else -> section.value
                },
                style = MaterialTheme.typography.headlineSmall
            )
            // Keys are matched exactly and case sensitively; a key that is neither listed here nor
            // present in extraSections renders only the heading above.
            when (section.value) {
        "Playback" -> {
            Text("Time per photo", style = MaterialTheme.typography.titleMedium)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every preset lies inside 5..3600, so picking one reports valid without parsing.
                listOf(5L, 10L, 15L, 30L, 60L, 120L, 300L).forEach {
                    // A chip is selected only when the field text parses to its value, so text
                    // such as "15 " or "abc" selects none.
                    FilterChip(
                        seconds.value.toLongOrNull() == it,
                        {
                            // Writing the text first keeps the field and chips in step, and
                            // reporting true clears any earlier invalid state left by typing.
                            seconds.value = it.toString()
                            onChange(settings.copy(photoSeconds = it))
                            onValidChange(true)
                        },
                        label = { Text("$it s") }
                    )
                }
            }
            OutlinedTextField(
                seconds.value,
                { value ->
                    seconds.value = value
                    // Only intervals between 5 and 3600 seconds are applied to the settings
                    val parsed = value.toLongOrNull()
                    // The field keeps any text the user types, but only whole numbers from 5 to
                    // 3600 reach the settings. For example, "4", "3601", "" and "1.5" all report
                    // invalid and leave photoSeconds unchanged.
                    val valid = parsed != null && parsed in 5..3600
                    // Validity is reported on every edit, invalid ones included, so the caller
                    // always holds the state of the latest text.
                    onValidChange(valid)
                    if (valid) {
                        // A valid result already implies parsed is non-null.
                        onChange(settings.copy(photoSeconds = parsed!!))
                    }
                },
                Modifier.fillMaxWidth().testTag("settings.interval"),
                label = { Text("Seconds per photo") },
                isError = seconds.value.toLongOrNull()?.let { it !in 5L..3600L } ?: true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Text("Choose 5–3600 seconds. Videos play to the end.")
            // Any key other than "shuffle" stores false.
            SettingChoices(
                "Playback order",
                if (settings.shuffle) "shuffle" else "ordered",
                listOf("ordered" to "Album order", "shuffle" to "Shuffle")
            ) {
                onChange(settings.copy(shuffle = it == "shuffle"))
            }
            // A null value counts as on; toggling stores an explicit Boolean.
            SettingSwitch(
                "Show new memories once first",
                settings.newMemoriesFirst != false
            ) { onChange(settings.copy(newMemoriesFirst = it)) }
        }
        "Sound" -> {
            SettingSwitch("Mute videos", settings.muted) { onChange(settings.copy(muted = it)) }
            // A null volume shows as 100%; toInt truncates, so 0.456 shows as 45%.
            Text("Video volume: ${((settings.volume ?: 1.0) * 100).toInt()}%")
            // The default slider range 0 to 1 matches the stored fraction; muting disables the
            // slider but keeps the volume value.
            Slider(
                (settings.volume ?: 1.0).toFloat(),
                { onChange(settings.copy(volume = it.toDouble())) },
                enabled = !settings.muted
            )
            Text("The device's system volume also affects the speaker.")
        }
        "Sleep" -> {
            SettingSwitch("Sleep schedule", settings.sleepEnabled) {
                onChange(settings.copy(sleepEnabled = it))
            }
            // Both times receive sleepEnabled as their third argument, the same flag the switch
            // above writes.
            TimeSetting("Sleep starts", settings.sleepStart, settings.sleepEnabled) {
                onChange(settings.copy(sleepStart = it))
            }
            TimeSetting("Wake time", settings.sleepEnd, settings.sleepEnabled) {
                onChange(settings.copy(sleepEnd = it))
            }
            // This only raises the shared dialog flag; the time zone itself is not changed here.
            OutlinedButton({ timezoneOpen.value = true }) {
                Text("Time zone: ${settings.timezone}")
            }
            Text(
                "Uses the frame's local time, including daylight saving. Equal start and end times disable scheduled rest."
            )
        }
        "Display" -> {
            SettingChoices(
                "Photo display",
                settings.fit,
                listOf("contain" to "Complete photo", "cover" to "Fill screen")
            ) { onChange(settings.copy(fit = it)) }
            Text("Individual photo adjustments take priority.", style = MaterialTheme.typography.bodySmall)
            SettingChoices(
                "Photo background",
                settings.background,
                listOf("blur" to "Blurred photo", "black" to "Black")
            ) { onChange(settings.copy(background = it)) }
            // A null value counts as showing captions.
            SettingSwitch("Show captions", settings.showCaptions != false) {
                onChange(settings.copy(showCaptions = it))
            }
            // A null brightness shows as 80%.
            Text("App brightness: ${((settings.brightness ?: 0.8) * 100).toInt()}%")
            // The range starts at 0.05, so this slider cannot set brightness below 5%.
            Slider(
                (settings.brightness ?: 0.8).toFloat(),
                { onChange(settings.copy(brightness = it.toDouble())) },
                valueRange = 0.05f..1f
            )
            // A null orientation is displayed as "auto" until a choice writes an explicit value.
            SettingChoices(
                "Screen orientation",
                settings.orientation ?: "auto",
                listOf(
                    "auto" to "Automatic",
                    "landscape" to "Landscape",
                    "portrait" to "Portrait"
                )
            ) { onChange(settings.copy(orientation = it)) }
        }
        "Clock & weather" -> {
            // Only "overlay" counts as on; turning the switch off writes "off", replacing whatever
            // mode was stored.
            SettingSwitch("Clock and date on photos", settings.clockMode == "overlay") {
                onChange(
                    settings.copy(
                        clockMode = if (it) {
                            "overlay"
                        } else {
                            "off"
                        }
                    )
                )
            }
            // A null format is shown as 12 hour.
            SettingChoices(
                "Clock format",
                settings.timeFormat ?: "12",
                listOf("12" to "12 hour", "24" to "24 hour")
            ) { onChange(settings.copy(timeFormat = it)) }
            Text("Clock time zone: ${settings.timezone}")
            // This sets the same timezoneOpen flag as the Sleep section, so both sections share
            // one time zone choice.
            TextButton({ timezoneOpen.value = true }) { Text("Change time zone") }
            // Unlike captions and new memories, a null value here counts as off.
            SettingSwitch("Show weather", settings.weatherEnabled == true) { onChange(settings.copy(weatherEnabled = it)) }
            Text(
                settings.weatherCity?.let { "${it.name}, ${it.region}, ${it.country}" }
                    ?: "No weather city selected"
            )
            // City and temperature controls are disabled unless weather is explicitly true, while
            // any chosen city stays displayed.
            OutlinedButton({ cityOpen.value = true }, enabled = settings.weatherEnabled == true) { Text("Choose weather city") }
            // A null unit is shown as Celsius; the fourth argument passes the same weather flag as
            // the city button.
            SettingChoices(
                "Temperature",
                settings.temperatureUnit ?: "c",
                listOf("c" to "Celsius (°C)", "f" to "Fahrenheit (°F)"),
                settings.weatherEnabled == true
            ) { onChange(settings.copy(temperatureUnit = it)) }
            // The notice line appears only when a non-null notice was passed in.
            weatherNotice?.let { Text(it) }
            Text("Weather data: WeatherAPI.com", style = MaterialTheme.typography.bodySmall)
        }
                else -> extraSections[section.value]?.invoke()
            }
        }
    }
}
