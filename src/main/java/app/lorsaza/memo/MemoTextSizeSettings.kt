/*
 * Draws a radio-style list of memo text sizes and stores the chosen position as an integer in the
 * shared textSizeIndex state. A click on a row writes the new index, hands every settings state
 * object together with prefs and client to displayAppSaveSettings, and then bumps dockSignal. Most
 * constructor fields are never read for display; they are held only so that single save call gets
 * the full set of settings.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class MemoTextSizeSettings(
    private val locale: String,
    private val prefs: SharedPreferences,
    private val client: MemoClient,
    private val textSizeIndex: androidx.compose.runtime.MutableIntState,
    private val name: androidx.compose.runtime.MutableState<String>,
    private val location: androidx.compose.runtime.MutableState<String>,
    private val zone: androidx.compose.runtime.MutableState<String>,
    private val manualZone: androidx.compose.runtime.MutableState<Boolean>,
    private val brightness: androidx.compose.runtime.MutableFloatState,
    private val volume: androidx.compose.runtime.MutableFloatState,
    private val sound: androidx.compose.runtime.MutableState<Boolean>,
    private val clock: androidx.compose.runtime.MutableState<Boolean>,
    private val clock24: androidx.compose.runtime.MutableState<Boolean>,
    private val voiceEnabled: androidx.compose.runtime.MutableState<Boolean>,
    private val quietHours: androidx.compose.runtime.MutableState<Boolean>,
    private val showWeather: androidx.compose.runtime.MutableState<Boolean>,
    private val networkWeather: androidx.compose.runtime.MutableState<Boolean>,
    private val dateFormat: androidx.compose.runtime.MutableIntState,
    private val fahrenheit: androidx.compose.runtime.MutableState<Boolean>,
    private val city: androidx.compose.runtime.MutableState<WeatherCity?>,
    private val interval: androidx.compose.runtime.MutableIntState,
    private val transition: androidx.compose.runtime.MutableState<String>,
    private val newest: androidx.compose.runtime.MutableState<Boolean>,
    private val standbyClock: androidx.compose.runtime.MutableState<Boolean>,
    private val keepAwake: androidx.compose.runtime.MutableState<Boolean>,
    private val boot: androidx.compose.runtime.MutableState<Boolean>,
    private val step: androidx.compose.runtime.MutableIntState,
    private val settingsSavedSignal: androidx.compose.runtime.MutableIntState,
    private val dockSignal: androidx.compose.runtime.MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The 4 dp spacing also separates the heading from the first option row.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                tr("Memo text size", "Memo 字号", locale),
                fontWeight = FontWeight.SemiBold,
            )
            // The list position is the stored value. "Up close" is 0 and "Across the room" is 3,
            // so reordering or inserting entries changes what a previously saved index selects.
            listOf(
                "Up close",
                "Large up close",
                "Room view",
                "Across the room",
            ).forEachIndexed { index, title ->
                val selected = textSizeIndex.intValue == index
                // The 48 dp minimum height keeps each option a full-size touch target even though
                // its content is one line of text. Role.RadioButton makes accessibility services
                // treat the rows as one exclusive choice.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .selectable(
                            selected = selected,
                            onClick = {
                                textSizeIndex.intValue = index
                                displayAppSaveSettings(
                                    prefs = prefs,
                                    locale = locale,
                                    name = name,
                                    location = location,
                                    zone = zone,
                                    manualZone = manualZone,
                                    brightness = brightness,
                                    volume = volume,
                                    sound = sound,
                                    clock = clock,
                                    clock24 = clock24,
                                    voice = voiceEnabled,
                                    quiet = quietHours,
                                    showWeather = showWeather,
                                    networkWeather = networkWeather,
                                    textSizeIndex = textSizeIndex,
                                    dateFormat = dateFormat,
                                    fahrenheit = fahrenheit,
                                    city = city,
                                    client = client,
                                    interval = interval,
                                    transition = transition,
                                    newest = newest,
                                    standbyClock = standbyClock,
                                    keepAwake = keepAwake,
                                    boot = boot,
                                    step = step,
                                    settingsSavedSignal = settingsSavedSignal,
                                )
                                dockSignal.intValue += 1
                            },
                            role = Role.RadioButton,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight gives the title all the width left in the row, which pushes the
                    // check icon to the trailing edge. The title turns brandBlue when its row is
                    // selected.
                    Text(
                        title,
                        modifier = Modifier.weight(1f),
                        color = if (textSizeIndex.intValue == index) BrandBlue else Ink,
                    )
                    // Only the selected row draws the check icon. Its contentDescription is null
                    // because the selectable modifier already reports the selected state to
                    // accessibility services.
                    if (textSizeIndex.intValue == index) {
                        Icon(
                            painterResource(R.drawable.memo_tablet_check),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = BrandBlue,
                        )
                    }
                }
            }
        }
    }
}
