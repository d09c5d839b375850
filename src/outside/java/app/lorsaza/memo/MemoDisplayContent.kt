/*
 * Renders the body of a multi-step setup flow as column content: a title picked by the current
 * step, that step's content, any error, and a primary action. Steps 0 to 3 cover a welcome text, a
 * network panel, a time zone card or picker, and a room name field. Every value lives in Compose
 * state holders passed in by the caller, so reading them during composition triggers
 * recomposition, and click handlers change them in place. Advancing copies drafts into committed
 * values and persists everything through saveSettings, except when Wi-Fi was opened from pairing,
 * which jumps to step 4 without saving.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime

/**
 * Implements the function type ColumnScope.() -> Unit, so an instance can be passed wherever
 * column content is expected, and the receiver arrives as the scope argument of invoke.
 */
private class MemoDisplayContent(
    private val titles: List<String>,
    private val wide: Boolean,
    private val bodySize: TextUnit,
    private val bodyLine: TextUnit,
    private val networkPanel: @Composable () -> Unit,
    private val zonePicker: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit,
    private val statusTime: ZonedDateTime,
    private val prefs: SharedPreferences,
    private val locale: String,
    private val client: MemoClient,
    private val step: MutableIntState,
    private val setupZoneDraft: MutableState<String?>,
    private val zoneSearch: MutableState<String>,
    private val pairingLink: State<DisplayLink?>,
    private val zoneLabel: String,
    private val settingsTime: String,
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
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
    private val city: MutableState<WeatherCity>,
    private val interval: MutableIntState,
    private val transition: MutableState<String>,
    private val newest: MutableState<Boolean>,
    private val standbyClock: MutableState<Boolean>,
    private val keepAwake: MutableState<Boolean>,
    private val boot: MutableState<Boolean>,
    private val settingsSavedSignal: MutableIntState,
) : (@Composable ColumnScope.() -> Unit) {
  @Composable
  override fun invoke(scope: ColumnScope) {
    // Reads pairingLink once, so the title, body and action below all see one value and recompose
    // when it changes.
    val link = pairingLink.value
    // The title is looked up by step index, so titles needs an entry for every step value this
    // content is shown with; a missing index throws.
    Text(
      titles[step.intValue],
      fontSize = if (wide) 40.sp else 32.sp,
      fontWeight = FontWeight.SemiBold,
      lineHeight = if (wide) 48.sp else 40.sp,
      letterSpacing = (-1).sp,
      color = ink,
      style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
    )
    // Steps outside 0 to 3 add no body, leaving only the title, error and action.
    when (step.intValue) {
      0 -> {
        Text(
          displayAppLabel(
            locale = locale,
            en = "Bring your family’s Memos home",
            zh = "把家人的 Memo 带回家",
          ),
          fontSize = if (wide) 29.sp else 25.sp,
          fontWeight = FontWeight.SemiBold,
          lineHeight = if (wide) 41.sp else 35.sp,
        )
        Text(
          displayAppLabel(
            locale = locale,
            en = "We’ll get your screen ready to receive photos and Memos.",
            zh = "我们将为你的屏幕做好接收照片和 Memo 的准备。",
          ),
          color = secondaryInk,
          fontSize = bodySize,
          lineHeight = bodyLine,
        )
      }
      1 -> networkPanel()
      2 -> {
        // While a draft zone exists, the picker replaces the card; its callbacks write the search
        // text and the draft back to state.
        setupZoneDraft.value?.let {
          zonePicker(
            it,
            zoneSearch.value,
            { value -> zoneSearch.value = value },
            { value -> setupZoneDraft.value = value },
          )
          // Makes the let block yield a non-null value, so the elvis branch below runs only when
          // there is no draft.
          Unit
        } ?: run {
          // A null link counts as unlinked, just like one whose canProbe is false.
          val linked = link?.canProbe == true
          val offsetId = statusTime.offset.id
          // An offset id of "Z" shows as "UTC", and "+08:00" shows as "UTC+08:00".
          val offsetLabel = if (offsetId == "Z") "UTC" else "UTC$offsetId"
          Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = memoCorner,
            color = Color(0xFFE8F4EE),
          ) {
            PairingCard(linked, wide, zoneLabel, settingsTime, offsetLabel, locale)
          }
          Text(
            displayAppLabel(
              locale = locale,
              en = "This keeps scheduled Memos on your local time.",
              zh = "这样已排程的 Memo 就会按当地时间展示。",
            ),
            color = secondaryInk,
            fontSize = bodySize,
            lineHeight = bodyLine,
          )
        }
      }
      3 -> {
        Text(
          displayAppLabel(
            locale = locale,
            en = "Choose a room name your family will recognize in the app.",
            zh = "选择一个家人能在应用里识别的房间名称。",
          ),
          color = secondaryInk,
          fontSize = bodySize,
          lineHeight = bodyLine,
        )
        MemoTabletRoomNameField(
          value = name.value,
          wide = wide,
          onValueChange = { newValue -> name.value = newValue },
        )
        MemoRoomNameChoices(
          currentValue = name.value,
          onSelect = { newValue -> name.value = newValue },
          wide = wide,
        )
      }
    }
    // Any error is shown below the step content on every step.
    error.value?.let { problem ->
      Text(problem, color = MaterialTheme.colorScheme.error)
    }
    // The first matching branch wins, so step 1 opened from pairing shows "Back to pairing" even
    // when the link cannot probe, and on step 2 a pending draft outranks a linked device.
    val action = when {
      step.intValue == 1 && wifiFromPairing.value ->
        displayAppLabel(locale, "Back to pairing", "返回配对")
      step.intValue == 0 -> displayAppLabel(locale, "Get started", "开始")
      step.intValue == 1 && link?.canProbe != true ->
        displayAppLabel(locale, "Set up offline", "离线设置")
      step.intValue == 2 && setupZoneDraft.value != null ->
        displayAppLabel(locale, "Use selected time zone", "使用所选时区")
      step.intValue == 2 && link?.canProbe == true ->
        displayAppLabel(locale, "Use this time zone", "使用此时区")
      step.intValue == 3 -> displayAppLabel(locale, "Save and continue", "保存并继续")
      else -> displayAppLabel(locale, "Continue", "继续")
    }
    // On step 1 the action appears only on the network list page of the Wi-Fi panel.
    if (step.intValue != 1 || wifiPage.value == MemoWifiPage.NETWORKS) {
      // The handler is cached per prefs, locale and client, but it reads every state holder when
      // clicked, so it always acts on the current step and values.
      val continueSetup = remember(prefs, locale, client) {
        next@{
          if (step.intValue == 2) {
            // Commits the picked draft zone and marks it as chosen by hand.
            setupZoneDraft.value?.let { selectedZone ->
              zone.value = selectedZone
              manualZone.value = true
            }
            // The draft is cleared even when it was already null, so step 2 always leaves picker
            // mode.
            setupZoneDraft.value = null
          }
          if (step.intValue == 3) {
            // An invalid room name makes the click do nothing; the button is also disabled in that
            // case.
            val cleanName = memoRoomName(name.value) ?: return@next
            name.value = cleanName
            // The location defaults to the room name only when it is blank, so an existing
            // location is kept.
            if (location.value.isBlank()) location.value = name.value
          }
          // Wi-Fi opened from pairing jumps straight back to the pairing step.
          if (step.intValue == 1 && wifiFromPairing.value) {
            // Clearing the flag makes the next visit to step 1 follow the normal flow.
            wifiFromPairing.value = false
            step.intValue = 4
          } else {
            // The step moves forward before saving, so saveSettings records the new step, for
            // example 3 becomes 4.
            step.intValue = step.intValue + 1
            saveSettings(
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
              weather = showWeather,
              networkWeather = networkWeather,
              text = textSizeIndex,
              dateFormat = dateFormat,
              fahrenheit = fahrenheit,
              city = city,
              client = client,
              interval = interval,
              transition = transition,
              newest = newest,
              standby = standbyClock,
              keepAwake = keepAwake,
              boot = boot,
              step = step,
              savedSignal = settingsSavedSignal,
            )
          }
        }
      }
      // Offline setup and the return to pairing use the lighter text button instead of the filled
      // one.
      if (step.intValue == 1 && (wifiFromPairing.value || link?.canProbe != true)) {
        TextButton(
          onClick = continueSetup,
          modifier = Modifier.heightIn(min = 60.dp),
        ) {
          TextButtonLabel(action)
        }
      } else {
        Button(
          onClick = continueSetup,
          enabled = step.intValue != 3 || memoRoomName(name.value) != null,
          modifier = Modifier
            .then(if (step.intValue == 2) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = 60.dp),
          shape = RoundedCornerShape(16.dp),
          contentPadding = PaddingValues(horizontal = 26.dp, vertical = 12.dp),
        ) {
          ButtonLabel(action)
        }
      }
    }
    // The change-zone option appears only while the card is shown, not while the picker is open.
    if (step.intValue == 2 && setupZoneDraft.value == null) {
      val editCurrentZone = remember {
        {
          // Clears the previous search and seeds the draft with the committed zone, which switches
          // step 2 into picker mode.
          zoneSearch.value = ""
          setupZoneDraft.value = zone.value
        }
      }
      TextButton(
        onClick = editCurrentZone,
        modifier = Modifier.heightIn(min = 48.dp),
      ) {
        ChangeZoneLabel(locale)
      }
    }
  }
}
