/*
 * Renders the alert part of the tablet settings panel as a composable inside a ColumnScope. It has
 * switches for the voice alert, the start chime and quiet hours, a stepped alert-volume control,
 * and buttons to test the voice and the chime. Every control first writes its MutableState and
 * then calls saveSettings with the whole set of setting states, so the stored preferences match
 * the value just set. Quiet hours, the sleep-display flag and a zero volume combine into one
 * audible flag. That flag, with the readiness flags for the speech engine and the chime sample,
 * gates both test buttons.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import android.media.SoundPool
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime
import kotlin.math.roundToInt

/**
 * The caller owns all state. statusTime is only read to decide whether quiet hours are in effect.
 * chimeSoundId is the SoundPool sound ID that the chime test plays, and it is used only after
 * chimeReady is true.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.MemoTabletAlertSettings(
    prefs: SharedPreferences,
    locale: String,
    client: MemoClient,
    statusTime: ZonedDateTime,
    voiceEnabled: MutableState<Boolean>,
    voiceEngine: MutableState<TextToSpeech?>,
    name: MutableState<String>,
    location: MutableState<String>,
    zone: MutableState<String>,
    manualZone: MutableState<Boolean>,
    brightness: MutableFloatState,
    volume: MutableFloatState,
    sound: MutableState<Boolean>,
    clock: MutableState<Boolean>,
    clock24: MutableState<Boolean>,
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
    voiceReady: MutableState<Boolean>,
    sleepDisplay: MutableState<Boolean>,
    sounds: SoundPool,
    chimeReady: MutableState<Boolean>,
    chimeSoundId: Int,
) {
    Toggle(
        tr("New Memo voice alert", "新 Memo 语音提醒", locale),
        voiceEnabled.value,
    ) {
        // The callback's argument is the switch's new position, so the state is written before it
        // is saved.
        voiceEnabled.value = it
        // Turning the voice alert off also halts any utterance in progress. This includes one
        // started by the test button.
        if (!it) voiceEngine.value?.stop()
        displayAppSaveSettings(
            prefs, locale, name, location, zone, manualZone, brightness, volume, sound,
            clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather,
            textSizeIndex, dateFormat, fahrenheit, city, client, interval,
            transition, newest, standbyClock, keepAwake, boot, step,
            settingsSavedSignal,
        )
    }
    Text(
        text = tr("Switches to the new Memo and says, “You have a new Memo.”", "切换到新 Memo 并播报提示。", locale),
        modifier = Modifier.padding(bottom = 12.dp),
        color = SecondaryInk,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    )
    // The hint appears only while the voice alert is switched on but no voice is ready, so the
    // switch can be on while nothing will speak.
    if (voiceEnabled.value && !voiceReady.value) {
        Text(
            text = tr("An offline English voice is unavailable on this device.", "此设备没有可用的离线英语语音。", locale),
            color = SecondaryInk,
            fontSize = 16.sp,
        )
    }
    Toggle(
        tr("Chime when a Memo starts", "Memo 开始时播放提示音", locale),
        sound.value,
    ) {
        sound.value = it
        displayAppSaveSettings(
            prefs, locale, name, location, zone, manualZone, brightness, volume, sound,
            clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather,
            textSizeIndex, dateFormat, fahrenheit, city, client, interval,
            transition, newest, standbyClock, keepAwake, boot, step,
            settingsSavedSignal,
        )
    }
    Toggle(
        tr("Quiet hours · 10:00 PM–7:00 AM", "安静时段 22:00–07:00", locale),
        quietHours.value,
    ) {
        quietHours.value = it
        displayAppSaveSettings(
            prefs, locale, name, location, zone, manualZone, brightness, volume, sound,
            clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather,
            textSizeIndex, dateFormat, fahrenheit, city, client, interval,
            transition, newest, standbyClock, keepAwake, boot, step,
            settingsSavedSignal,
        )
    }
    // The range 7..21 covers 07:00 through 21:59, so quiet is true from hour 22 until 06:59. For
    // example, hour 22 or hour 6 gives true, and hour 7 gives false. The label's 10:00 PM–7:00 AM
    // window maps onto this range.
    val quiet = quietHours.value && statusTime.hour !in 7..21
    // This flag is false when any one of three conditions holds: the volume is zero, the display
    // is asleep, or quiet hours apply right now. Either test button then stays disabled.
    val audible = volume.value > 0f && !sleepDisplay.value && !quiet
    HorizontalDivider(color = Color(0xFFEDF2F6))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = tr("Alert volume", "提醒音量", locale),
            modifier = Modifier.weight(1f),
        )
        MemoTabletStepperButton(
            text = "−",
            description = tr("Decrease alert volume", "降低提醒音量", locale),
            enabled = volume.value > 0f,
        ) {
            // Each press lowers the volume by 0.1, clamped so that it never drops below 0. The
            // minus button is disabled once the volume reaches 0.
            volume.value = (volume.value - 0.1f).coerceAtLeast(0f)
            displayAppSaveSettings(
                prefs, locale, name, location, zone, manualZone, brightness, volume, sound,
                clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather,
                textSizeIndex, dateFormat, fahrenheit, city, client, interval,
                transition, newest, standbyClock, keepAwake, boot, step,
                settingsSavedSignal,
            )
        }
        // The fraction is shown as a rounded percentage, for example 0.7 becomes 70%. Rounding
        // hides small float drift left by the repeated 0.1 steps.
        Text(
            text = "${(volume.value * 100).roundToInt()}%",
            modifier = Modifier.widthIn(min = 40.dp),
            textAlign = TextAlign.Center,
        )
        MemoTabletStepperButton(
            text = "+",
            description = tr("Increase alert volume", "提高提醒音量", locale),
            enabled = volume.value < 1f,
        ) {
            // Each press raises the volume by 0.1 and clamps it at 1. For example, 0.95 becomes
            // 1.05, which is clamped to 1.0, and this disables the plus button.
            volume.value = (volume.value + 0.1f).coerceAtMost(1f)
            displayAppSaveSettings(
                prefs, locale, name, location, zone, manualZone, brightness, volume, sound,
                clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather,
                textSizeIndex, dateFormat, fahrenheit, city, client, interval,
                transition, newest, standbyClock, keepAwake, boot, step,
                settingsSavedSignal,
            )
        }
    }
    FlowRow(
        modifier = Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // QUEUE_FLUSH drops anything already queued on the engine, so repeated taps restart the
        // phrase instead of stacking up. The null engine case simply does nothing.
        Button(
            enabled = voiceReady.value && audible,
            onClick = {
                voiceEngine.value?.speak(
                    "You have a new Memo.",
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "memo-alert-test",
                )
            },
        ) {
            Text(tr("Test voice", "测试语音", locale), fontSize = 18.sp)
        }
        // SoundPool.play receives the alert volume for both the left and right channels, priority
        // 1, loop 0 so it plays once, and normal rate 1f.
        Button(
            enabled = chimeReady.value && audible,
            onClick = {
                sounds.play(chimeSoundId, volume.value, volume.value, 1, 0, 1f)
            },
        ) {
            Text(tr("Test chime", "测试提示音", locale), fontSize = 18.sp)
        }
    }
}
