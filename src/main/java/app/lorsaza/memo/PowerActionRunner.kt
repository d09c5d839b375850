/*
 * Runs one chosen display power action (restart, factory reset or app reset) as a suspend call and
 * writes its outcome into Compose state holders supplied by the caller. execute checks the
 * capability, may ask the server to reset the device with the reset token, commits settings before
 * a restart, passes connection state to replaceConnection for an app reset, and then hands the
 * action to performPowerAction on the IO dispatcher. Every failure ends in powerError with a
 * message picked by locale, and powerWorking is cleared whenever execute returns.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jallador.core.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The flags factory, reboot and linkAvailable decide which steps run, while most of the state
 * holders are only forwarded to settingsEditor and replaceConnection.
 */
internal class PowerActionRunner(
    private val factory: Boolean,
    private val power: MemoDisplayPower,
    private val reboot: Boolean,
    private val resetToken: String?,
    private val linkAvailable: Boolean,
    private val client: MemoClient,
    private val selectedPowerAction: DisplayPowerAction,
    private val activity: MainActivity,
    private val locale: String,
    private val powerError: MutableState<String?>,
    private val prefs: SharedPreferences,
    private val name: MutableState<String>,
    private val location: MutableState<String>,
    private val zone: MutableState<String>,
    private val manualZone: MutableState<Boolean>,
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
    private val step: MutableIntState,
    private val settingsSavedSignal: MutableIntState,
    private val connection: MutableState<MemoConnection?>,
    private val replacementAckPreferences: SharedPreferences,
    private val cache: DisplayCache,
    private val receiptStore: MemoDisplayReceipts,
    private val replacementPendingAck: MutableState<MemoReplacementPendingAck?>,
    private val manifest: MutableState<MemoSync?>,
    private val available: MutableState<Set<String>>,
    private val currentId: MutableState<String?>,
    private val arrivingId: MutableState<String?>,
    private val clockAnchor: MutableState<Pair<Long, Long>>,
    private val weather: MutableState<MemoWeather?>,
    private val paused: MutableState<Boolean>,
    private val dock: MutableState<Boolean>,
    private val pairingComplete: MutableState<Boolean>,
    private val recovery: MutableState<DisplayRecovery?>,
    private val syncAttempt: MutableState<DisplaySyncAttempt?>,
    private val syncLink: MutableState<DisplayLink?>,
    private val online: MutableState<Boolean>,
    private val confirmableKeys: MutableState<Set<String>?>,
    private val retainedUntil: MutableState<Map<String, Long>>,
    private val receipts: MutableState<List<PendingDisplayReceipt>>,
    private val receiptError: MutableState<Boolean>,
    private val pairing: MutableState<MemoPairing?>,
    private val pendingOwner: MutableState<SetupClaimStatus?>,
    private val pairingExpired: MutableState<Boolean>,
    private val syncHealth: MutableState<MemoSyncHealth>,
    private val error: MutableState<String?>,
    private val voiceEngine: MutableState<TextToSpeech?>,
    private val powerAction: MutableState<DisplayPowerAction?>,
    private val powerWorking: MutableState<Boolean>,
) {
    // Early returns and caught exceptions both still reach the finally block, so powerWorking
    // never stays true after a call.
    suspend fun execute() {
        try {
            // A factory reset is refused before any network call when the capabilities lack it, so
            // the server is never asked to reset a tablet that cannot wipe itself.
            if (factory && !power.capabilities().factoryReset) { powerError.value = tr("This tablet doesn’t allow factory reset from Lorsaza Memo.", "此平板不允许通过 Lorsaza Memo 恢复出厂设置。", locale); return }
            // The server step runs only when not rebooting and a reset token exists. With a link
            // it posts to display/reset, and without one the action can only be a factory reset,
            // which stops with the Wi-Fi message. For example, factory true, linkAvailable false
            // and a token present gives the Wi-Fi error and no action.
            if (!reboot && resetToken != null && (factory || linkAvailable)) if (linkAvailable) {
                // A 401 "device_revoked" means the server already dropped this device.
                val accepted = try { val value: JsonElement = client.json.parseToJsonElement(String(client.response("display/reset", "POST", JsonObject(mapOf()), resetToken), Charsets.UTF_8)).jsonObject.getValue("data"); client.json.run {serializersModule; decodeFromJsonElement(JsonObject.serializer(), value)["revoked"] == JsonPrimitive(true)} } catch (error: ApiException) { if (error.status == 401 && error.code == "device_revoked") true else throw error }
                // accepted is true only when the response's data object has revoked set to JSON
                // true, or in the 401 case. This call throws, and because reboot is false here the
                // outer handler shows the disconnect message; a missing data key also throws and
                // ends the same way.
                if (!accepted) error("Check failed.")
            } else { powerError.value = tr("Connect to Wi-Fi before resetting this tablet.", "请先连接 Wi-Fi，再重置此平板。", locale); return }
            // Settings are committed synchronously on the IO dispatcher because commit reports
            // success as a Boolean, and a false result stops the restart before it begins.
            if (reboot) {
                val editor = settingsEditor(prefs, locale, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, client, interval, transition, newest, standbyClock, keepAwake, boot, step)
                val saved = withContext(Dispatchers.IO) {
                    editor.commit()
                }
                if (!saved) { powerError.value = tr("Couldn’t save settings. Please try again before restarting.", "无法保存设置，请重试后再重启。", locale); return }
                // The counter is raised only after a successful commit, so each increment marks
                // one saved set of settings.
                settingsSavedSignal.intValue++
            }
            // For an app reset, the connection and sync state holders go through replaceConnection
            // and any speech is stopped before the action itself runs.
            if (selectedPowerAction == DisplayPowerAction.ResetApp) { replaceConnection(connection, replacementAckPreferences, client, prefs, cache, receiptStore, replacementPendingAck, manifest, available, currentId, arrivingId, clockAnchor, weather, paused, dock, pairingComplete, recovery, syncAttempt, syncLink, online, confirmableKeys, retainedUntil, receipts, receiptError, pairing, pendingOwner, pairingExpired, syncHealth, locale, error); voiceEngine.value?.stop() }
            // performPowerAction returns whether Android finished the action. Only success clears
            // powerAction, so a failed action stays selected.
            if (withContext(Dispatchers.IO) { performPowerAction(selectedPowerAction, power) }) {
                powerAction.value = null
                // The display restart comes last, after the selection has been cleared.
                if (selectedPowerAction == DisplayPowerAction.ResetApp) activity.restartDisplay()
            } else powerError.value = tr("Android couldn’t finish this action. Please try again.", "Android 未能完成操作，请重试。", locale)
        } catch (cancellation: CancellationException) {
            // On the JVM, coroutine cancellation uses this exception type. Rethrowing it keeps a
            // cancelled call from showing an error message.
            throw cancellation
        } catch (error: Exception) {
            // The message depends only on reboot, so any failure of a factory or app reset,
            // including server errors, reads as a failed disconnect.
            powerError.value = if (reboot) tr("Couldn’t restart this device. Please try again.", "无法重启此设备，请重试。", locale) else tr("We couldn’t disconnect this tablet from your account. Check your connection and try again.", "未能断开此平板与账户的连接。请检查网络后重试。", locale)
        } finally { powerWorking.value = false }
    }
}
