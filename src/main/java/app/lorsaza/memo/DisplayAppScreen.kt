/*
 * Wraps the display app's main screen in a full-size root container and hands all of its state to
 * DisplayAppScreenBody. DisplayAppScreen does no work of its own. Its constructor collects
 * preferences, clients, state holders, fixed values and composable slots, and invoke only sets up
 * the root box and forwards them. Because most parameters are State or MutableState holders, the
 * body reads and writes the same objects the caller created, so its changes reach every other
 * reader of those holders. invoke is composable, so it can only be called from inside a
 * composition.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import android.media.SoundPool
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

/**
 * Constructor parameters fall into two kinds. The State, MutableState, MutableIntState and
 * MutableFloatState holders are shared by reference, and any composition that reads them sees
 * their writes. Plain values such as settingsTime, statusTime, syncStatus, lastSuccessfulSync,
 * subtitle, expiredPairing and sample are fixed when the instance is built. To show a newer one of
 * these values, a new DisplayAppScreen has to be built with it.
 */
internal class DisplayAppScreen(
    private val prefs: SharedPreferences,
    private val locale: String,
    private val client: MemoClient,
    private val settingsTime: String,
    private val deviceEditor: MutableState<DeviceEditor>,
    private val settingsPage: MutableIntState,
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
    private val settingsScroll: androidx.compose.foundation.ScrollState,
    private val sidebarScroll: androidx.compose.foundation.ScrollState,
    private val tabOrder: List<Int>,
    private val restoreEditorFocus: MutableState<DeviceEditor?>,
    private val icons: List<Int>,
    private val tabs: List<String>,
    private val expiredPairing: Boolean,
    private val power: MemoDisplayPower,
    private val subtitle: String,
    private val roomFocus: FocusRequester,
    private val naming: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val currentOrientation: State<String>,
    private val zoneLabel: String,
    private val zoneFocus: FocusRequester,
    private val zonePicker: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit,
    private val activity: MainActivity,
    private val deviceSaveError: MutableState<String?>,
    private val deviceConflict: MutableState<Boolean>,
    private val deviceEditorGeneration: MutableIntState,
    private val manifest: MutableState<MemoSync?>,
    private val deviceDraftVersion: MutableIntState,
    private val draftRoom: MutableState<String>,
    private val draftLocation: MutableState<String>,
    private val deviceSaving: MutableState<Boolean>,
    private val connection: MutableState<MemoConnection?>,
    private val syncRestart: MutableIntState,
    private val draftZone: MutableState<String>,
    private val draftZoneSearch: MutableState<String>,
    private val networkZone: MutableState<String>,
    private val chooseLanguage: MutableState<Boolean>,
    private val sleepDisplay: MutableState<Boolean>,
    private val dock: MutableState<Boolean>,
    private val voiceEngine: MutableState<TextToSpeech?>,
    private val powerAction: MutableState<DisplayPowerAction?>,
    private val statusTime: java.time.ZonedDateTime,
    private val voiceReady: MutableState<Boolean>,
    private val sounds: SoundPool,
    private val chimeReady: MutableState<Boolean>,
    private val sample: Int,
    private val online: MutableState<Boolean>,
    private val forget: MutableState<Boolean>,
    private val pairing: MutableState<MemoPairing?>,
    private val pendingOwner: MutableState<SetupClaimStatus?>,
    private val pairingLink: State<DisplayLink?>,
    private val connectivity: DisplayConnectivity,
    private val replacementAckPreferences: android.content.SharedPreferences?,
    private val confirmableKeys: MutableState<Set<String>?>,
    private val retainedUntil: MutableState<Map<String, Long>>,
    private val cache: DisplayCache,
    private val receiptStore: MemoDisplayReceipts,
    private val syncHealth: MutableState<MemoSyncHealth>,
    private val busy: MutableState<Boolean>,
    private val verifier: MutableState<String?>,
    private val physicalReplacement: MutableState<MemoPhysicalPreparation?>,
    private val replacementInstalling: MutableState<Boolean>,
    private val replacementPendingAck: MutableState<MemoReplacementPendingAck?>,
    private val available: MutableState<Set<String>>,
    private val currentId: MutableState<String?>,
    private val arrivingId: MutableState<String?>,
    private val clockAnchor: MutableState<Pair<Long, Long>>,
    private val weather: MutableState<MemoWeather?>,
    private val paused: MutableState<Boolean>,
    private val pairingComplete: MutableState<Boolean>,
    private val recovery: MutableState<DisplayRecovery?>,
    private val syncAttempt: MutableState<DisplaySyncAttempt?>,
    private val syncLink: MutableState<DisplayLink?>,
    private val receipts: MutableState<List<PendingDisplayReceipt>>,
    private val receiptError: MutableState<Boolean>,
    private val pairingExpired: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val pairPanel: @Composable () -> Unit,
    private val networkPanel: @Composable () -> Unit,
    private val syncStatus: String,
    private val lastSuccessfulSync: String,
    private val cityQuery: MutableState<String>,
    private val cities: MutableState<List<WeatherCity>>,
    private val active: List<Pair<MemoNote, Occurrence>>,
    private val systemInformation: State<MemoSystemInformation?>,
    private val now: androidx.compose.runtime.MutableLongState,
) {
    // Draws the root box and its single child, the screen body. Nothing is remembered here, so
    // each recomposition forwards the constructor values as they currently are.
    @Composable
    operator fun invoke() {
        // BoxWithConstraints composes its content during layout, with the resolved constraints in
        // scope. Modifier order matters here. fillMaxSize takes all available space, and
        // background paints MemoDisplayCanvas over that whole area. Only afterwards does
        // safeDrawingPadding inset the children. The canvas colour therefore reaches under system
        // bars and cutouts, while the body stays inside the safe drawing area. Moving the padding
        // before the background would leave the inset strips unpainted.
        androidx.compose.foundation.layout.BoxWithConstraints(
            modifier = Modifier
            .fillMaxSize()
            .background(MemoDisplayCanvas)
            .safeDrawingPadding(),
        ) {
        // Every value is passed positionally in constructor order, so this list must match
        // DisplayAppScreenBody's parameter order exactly. Many neighbours share a type, such as
        // the run of MutableState<Boolean> flags sound, clock, clock24 and voiceEnabled, or the
        // MutableIntState values textSizeIndex and dateFormat. A swapped pair of these still
        // compiles and silently wires one setting to another. When adding or removing a parameter,
        // change the constructor, this call and the body signature together.
        DisplayAppScreenBody(prefs, locale, client, settingsTime, deviceEditor, settingsPage, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal, settingsScroll, sidebarScroll, tabOrder, restoreEditorFocus, icons, tabs, expiredPairing, power, subtitle, roomFocus, naming, scope, currentOrientation, zoneLabel, zoneFocus, zonePicker, activity, deviceSaveError, deviceConflict, deviceEditorGeneration, manifest, deviceDraftVersion, draftRoom, draftLocation, deviceSaving, connection, syncRestart, draftZone, draftZoneSearch, networkZone, chooseLanguage, sleepDisplay, dock, voiceEngine, powerAction, statusTime, voiceReady, sounds, chimeReady, sample, online, forget, pairing, pendingOwner, pairingLink, connectivity, replacementAckPreferences, confirmableKeys, retainedUntil, cache, receiptStore, syncHealth, busy, verifier, physicalReplacement, replacementInstalling, replacementPendingAck, available, currentId, arrivingId, clockAnchor, weather, paused, pairingComplete, recovery, syncAttempt, syncLink, receipts, receiptError, pairingExpired, error, pairPanel, networkPanel, syncStatus, lastSuccessfulSync, cityQuery, cities, active, systemInformation, now)
        }
    }
}
