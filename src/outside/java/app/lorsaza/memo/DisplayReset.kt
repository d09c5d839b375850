/*
 * Runs a chosen power action on the tablet in a fixed order: a factory-reset capability check, a
 * server revoke when a reset token exists and no reboot is asked, a settings save before reboots,
 * then the power call on the IO dispatcher. Every failure ends as a localized message in
 * powerError. The finally block clears powerWorking on every exit, early returns included.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jallador.core.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Takes all the on-screen setting states only so a reboot can pass them to saveSettings;
 * powerAction is cleared only when Android accepts the action.
 */
internal suspend fun resetDisplay(
    factory: Boolean,
    power: MemoDisplayPower,
    reboot: Boolean,
    resetToken: String?,
    linkAvailable: Boolean,
    client: MemoClient,
    locale: String,
    powerError: MutableState<String?>,
    prefs: SharedPreferences,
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
    selectedPowerAction: DisplayPowerAction,
    powerAction: MutableState<DisplayPowerAction?>,
    powerWorking: MutableState<Boolean>,
) {
    try {
        // Stops before any network call when factory is set but the device reports no factory
        // reset capability.
        if (factory && !power.capabilities().factoryReset) {
            powerError.value = label(
                locale,
                "This tablet doesn’t allow factory reset from Lorsaza Memo.",
                "此平板不允许通过 Lorsaza Memo 恢复出厂设置。",
            )
            return
        }
        // The revoke runs only when not rebooting and a token exists; for example, a shutdown with
        // the link down skips it and goes ahead, while a factory reset with the link down reaches
        // the Wi-Fi error below.
        if (!reboot && resetToken != null && (factory || linkAvailable)) {
            if (!linkAvailable) {
                powerError.value = label(
                    locale,
                    "Connect to Wi-Fi before resetting this tablet.",
                    "请先连接 Wi-Fi，再重置此平板。",
                )
                return
            }
            try {
                val json = client.json
                // Posts an empty JSON body with the reset token, then requires data.revoked to be
                // true; a missing data key or a false flag throws and ends in the disconnect
                // message.
                val bytes = client.response("display/reset", "POST", JsonObject(emptyMap()), resetToken)
                val data = json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
                val response = client.json.decodeFromJsonElement<JsonObject>(data)
                check(response["revoked"] == JsonPrimitive(true))
            } catch (failure: ApiException) {
                // A tablet that is already revoked counts as disconnected.
                if (failure.status != 401 || failure.code != "device_revoked") throw failure
            }
        }
        // A reboot keeps the current on-screen settings.
        if (reboot) {
            // The save runs before the power call, so a save failure stops the reboot and is
            // reported by the outer catch.
            saveSettings(
                prefs, locale, name, location, zone, brightness, volume,
                sound, clock, clock24, voiceEnabled, quietHours,
                showWeather, networkWeather, textSizeIndex, dateFormat,
                fahrenheit, city, client, interval, transition, newest,
                standbyClock, keepAwake, boot, step, settingsSavedSignal,
            )
        }
        // Each power call runs on Dispatchers.IO and yields a Boolean telling whether the action
        // was accepted.
        val accepted = withContext(Dispatchers.IO) {
            when (selectedPowerAction) {
                DisplayPowerAction.Reboot -> power.reboot()
                DisplayPowerAction.Shutdown -> power.shutdown()
                DisplayPowerAction.FactoryReset -> power.factoryReset()
            }
        }
        if (accepted) {
            powerAction.value = null
        } else {
            powerError.value = label(
                locale,
                "Android couldn’t finish this action. Please try again.",
                "Android 未能完成操作，请重试。",
            )
        }
    } catch (cancelled: CancellationException) {
        // Caught first so that coroutine cancellation is rethrown rather than turned into the
        // disconnect message by the broader catch below.
        throw cancelled
    } catch (_: Exception) {
        // Any other exception, from the revoke, saveSettings or a power call, shows this same
        // disconnect message.
        powerError.value = label(
            locale,
            "We couldn’t disconnect this tablet from your account. " +
                "Check your connection and try again.",
            "未能断开此平板与账户的连接。请检查网络后重试。",
        )
    } finally { powerWorking.value = false }
}
