/*
 * The display program's root: it reads the display's saved settings from memo_display, creates the
 * display's state holders, services and slots, follows the network, asks the server for the first
 * pairing code and watches it until a phone claims it, and shows DisplayAppScreen with all of them.
 */
package app.lorsaza.memo

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.jallador.core.ApiException
import java.time.Instant
import java.time.ZoneId
import kotlin.jvm.internal.Ref
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Every holder below is created with remember, so it survives recomposition but not the composable
 * leaving composition. Most settings start from the memo_display value under the same key that
 * settingsEditor writes back, with the default as the second getter argument; for example, an
 * install with no saved "interval" starts at 15. The holders are handed by reference to the
 * effects, the helper functions and DisplayAppScreen, so a write made by any of them is seen by
 * all the others.
 */
@Composable
fun DisplayApp(activity: MainActivity, client: MemoClient) {
    val prefs = remember { activity.getSharedPreferences("memo_display", Context.MODE_PRIVATE) }
    // A separate preferences file from memo_display. It is read once here for the pending
    // replacement acknowledgement and then passed to the sync start, the reset and the screen.
    val replacementAckPreferences = remember { activity.getSharedPreferences("memo_replacement_ack", Context.MODE_PRIVATE) }
    // This is read on every recomposition rather than remembered. Every tr call in this function,
    // and every locale argument passed on, follows the current value.
    val locale = MemoLanguage.tag
    // The getter is typed nullable in Kotlin, so orEmpty turns that into a plain String even
    // though the default is already empty.
    val name = remember { mutableStateOf(prefs.getString("name", "").orEmpty()) }
    val location = remember { mutableStateOf(prefs.getString("location", "").orEmpty()) }
    // With no saved zone, the holder starts with the system default zone's id. That value is only
    // written back when settingsEditor runs.
    val zone = remember { mutableStateOf(prefs.getString("zone", null) ?: ZoneId.systemDefault().id) }
    val manualZone = remember { mutableStateOf(prefs.getBoolean("manual_zone", false)) }
    val brightness = remember { mutableFloatStateOf(prefs.getFloat("brightness", 0.8f)) }
    val volume = remember { mutableFloatStateOf(prefs.getFloat("volume", 0.7f)) }
    val sound = remember { mutableStateOf(prefs.getBoolean("sound", true)) }
    val clock = remember { mutableStateOf(prefs.getBoolean("clock", true)) }
    val clock24 = remember { mutableStateOf(prefs.getBoolean("clock_24", false)) }
    val voiceEnabled = remember { mutableStateOf(prefs.getBoolean("voice", false)) }
    val quietHours = remember { mutableStateOf(prefs.getBoolean("quiet_hours", true)) }
    val showWeather = remember { mutableStateOf(prefs.getBoolean("weather", true)) }
    val networkWeather = remember { mutableStateOf(prefs.getBoolean("network_weather", true)) }
    val textSizeIndex = remember { mutableIntStateOf(prefs.getInt("text_size", 1)) }
    val dateFormat = remember { mutableIntStateOf(prefs.getInt("date_format", 0)) }
    val fahrenheit = remember { mutableStateOf(prefs.getBoolean("fahrenheit", false)) }
    val city = remember {
        // A saved city that no longer decodes becomes null instead of throwing during composition,
        // so the display starts with no city chosen.
        mutableStateOf(prefs.getString("city", null)?.let { runCatching { client.json.decodeFromString<WeatherCity>(it) }.getOrNull() })
    }
    val interval = remember { mutableIntStateOf(prefs.getInt("interval", 15)) }
    val transition = remember { mutableStateOf(prefs.getString("transition", "Fade").orEmpty()) }
    val newest = remember { mutableStateOf(prefs.getBoolean("newest", true)) }
    val standbyClock = remember { mutableStateOf(prefs.getBoolean("standby_clock", true)) }
    val keepAwake = remember { mutableStateOf(prefs.getBoolean("keep_awake", true)) }
    val boot = remember { mutableStateOf(prefs.getBoolean("start_on_boot", true)) }
    val step = remember { mutableIntStateOf(prefs.getInt("step", 0)) }
    val settingsSavedSignal = remember { mutableIntStateOf(0) }
    val connection = remember {
        // The connection lives in client.vault, not in memo_display. A missing or unreadable entry
        // gives null, and the display then behaves as unpaired: the effect at 510 can ask for a
        // first pairing code.
        mutableStateOf(client.vault.get(MEMO_DISPLAY_CONNECTION)?.let { runCatching { client.json.decodeFromString<MemoConnection>(it) }.getOrNull() })
    }
    val connectivity = remember { DisplayConnectivity(activity) }
    // The flow from changes() is remembered, so collectAsState keeps one collection alive across
    // recompositions. current() supplies the value shown before the flow emits.
    val pairingLink = remember { connectivity.changes() }.collectAsState(remember { connectivity.current() })
    val online = remember { mutableStateOf(false) }
    // This assignment runs on every recomposition of DisplayApp, so online follows canProbe
    // whenever the collected link changes. It is kept as its own holder so it can be passed where
    // a MutableState<Boolean> is expected.
    online.value = pairingLink.value.canProbe
    val cache = remember { DisplayCache(activity, client) }
    val receiptStore = remember { MemoDisplayReceipts(prefs, client.json) }
    val power = remember { MemoDisplayPower(activity) }
    val voiceEngine = remember { mutableStateOf<TextToSpeech?>(null) }
    val voiceReady = remember { mutableStateOf(false) }
    // The spoken alert's engine, with an offline English voice once it is up.
    DisposableEffect(activity) {
        // The TextToSpeech constructor takes its init listener before the object exists. The Ref
        // gives the listener and the disposer a shared slot that holds the engine once the
        // constructor returns.
        val ownedEngine = Ref.ObjectRef<TextToSpeech?>()
        ownedEngine.element = TextToSpeech(activity) { status -> pickEnglishVoice(ownedEngine, status, voiceEngine, voiceReady) }
        voiceEngine.value = ownedEngine.element
        // The disposer receives the same Ref and holders. It runs when activity changes or when
        // DisplayApp leaves composition.
        VoiceEngineDisposer(ownedEngine, voiceEngine, voiceReady)
    }
    val sounds = remember {
        // With setMaxStreams(1) the pool plays at most one sound at a time. The notification-event
        // usage decides which system volume stream applies.
        SoundPool.Builder().setMaxStreams(1).setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build(),
        ).build()
    }
    // sounds is remembered and never replaced, so this disposer runs only when DisplayApp leaves
    // composition.
    DisposableEffect(sounds) { SoundPoolDisposer(sounds) }
    val chimeReady = remember { mutableStateOf(false) }
    val sample = remember {
        // The listener is set before load is called so that a quick completion is not missed.
        // SoundPool reports status 0 for success, so chimeReady becomes true only after a
        // successful load.
        sounds.setOnLoadCompleteListener { _, _, status -> chimeReady.value = status == 0 }
        // The remembered value is the sound id that load returns, and it is passed to the screen
        // as sample. It is usable only once chimeReady is true.
        sounds.load(activity, R.raw.memo_chime, 1)
    }
    val settingsPage = remember { mutableIntStateOf(0) }
    // The flag is true only while settingsPage holds 6. cache.sizeBytes is passed as a lambda, so
    // the size is computed whenever that helper calls it, not during this composition.
    val systemInformation = rememberMemoSystemInformation(activity, settingsPage.intValue == 6) { cache.sizeBytes() }
    // The screen follows the brightness setting.
    LaunchedEffect(brightness.floatValue) {
        // Assigning through the attributes property hands the modified object back to the window,
        // which is what applies the new brightness. The effect reruns each time
        // brightness.floatValue changes.
        activity.window.attributes = activity.window.attributes.apply { screenBrightness = brightness.floatValue }
    }
    val scope = rememberCoroutineScope()
    // Starts as "landscape". It goes into the settings sent with each new pairing code and into
    // the sync start, as a read-only State.
    val currentOrientation = remember { mutableStateOf("landscape") }
    val pairing = remember { mutableStateOf<MemoPairing?>(null) }
    val verifier = remember { mutableStateOf<String?>(null) }
    val pendingOwner = remember { mutableStateOf<SetupClaimStatus?>(null) }
    val pairingExpired = remember { mutableStateOf(false) }
    val pairingComplete = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val statusTime = ZonedDateTime.now(runCatching { ZoneId.of(zone.value) }.getOrDefault(ZoneId.systemDefault()))
    // With clock24 on the pattern gives a value like 14:05; with it off, 2:05 followed by the
    // locale's AM/PM marker.
    val settingsTime = statusTime.format(DateTimeFormatter.ofPattern(if (clock24.value) "HH:mm" else "h:mm a"))
    // After setup, a display without a connection asks for a first pairing code once it is online.
    LaunchedEffect(step.intValue, connection.value, online.value) {
        // pairing and busy are checked here but are not keys. For example, if busy is true when
        // step reaches 4 while online, no code is requested until step, connection or online
        // changes again.
        if (step.intValue >= 4 && connection.value == null && online.value && pairing.value == null && !busy.value) {
            displayAppNewCode(client, pairing, verifier, pendingOwner, pairingExpired, name, location, zone, city, currentOrientation, scope, busy, error, locale)
        }
    }
    // Watches the code until a phone claims it or it expires.
    LaunchedEffect(pairing.value, connection.value) {
        // Keyed on the pairing and the connection, so a new code cancels the old loop and starts
        // polling the new id. Setting a connection cancels the loop, and the restarted effect
        // stops at the next line.
        val current = pairing.value ?: return@LaunchedEffect
        if (connection.value != null) return@LaunchedEffect
        while (true) {
            // Compares the server's expiresAt with the device clock before every request. A device
            // clock running ahead marks the code expired early.
            if (Instant.parse(current.expiresAt).toEpochMilli() <= System.currentTimeMillis()) {
                pairingExpired.value = true
                return@LaunchedEffect
            }
            try {
                // Sends the locally kept verifier, the secret whose challenge was sent in
                // displayAppNewCode. No token is sent, because the display is not connected yet.
                val bytes = client.response("display/pairings/${current.id}/status", "POST", memoObject("verifier" to verifier.value), null)
                // getValue throws when the reply has no "data" member. That exception lands in the
                // general catch below, so the round is simply repeated.
                val data = client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
                // An unclaimed code answers "owner": null, which is a JsonPrimitive too; only a named owner is a claim.
                pendingOwner.value = if ((data.jsonObject["owner"] as? JsonPrimitive)?.isString == true) client.json.decodeFromJsonElement(SetupClaimStatus.serializer(), data) else null
            } catch (cause: ApiException) {
                // Only the pairing_expired code ends polling. Any other ApiException falls through
                // to the delay and the loop asks again.
                if (cause.code == "pairing_expired") { pairingExpired.value = true; return@LaunchedEffect }
            } catch (cause: java.util.concurrent.CancellationException) {
                // kotlinx's CancellationException is this Java class. Rethrowing it here keeps the
                // general catch below from swallowing cancellation, so the loop ends when its key
                // changes.
                throw cause
            } catch (cause: Exception) {
                // A dropped network or an unreadable reply is tried again on the next round.
            }
            // Waits 2.5 seconds between status requests. This suspension is also the usual point
            // where a cancelled loop stops.
            delay(2_500)
        }
    }
    val networkPanel: @Composable () -> Unit = { MemoWifi(activity, true) {} }
    val zonePicker: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit = { current, search, onSearch, onPick ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(current)
            OutlinedTextField(search, onSearch, Modifier.fillMaxWidth(), label = { Text(tr("Search time zones", "搜索时区", locale)) })
            // A blank search lists nothing. Otherwise zone ids that contain the text, ignoring
            // case, are sorted and cut to six; for example, "paris" matches "Europe/Paris".
            ZoneId.getAvailableZoneIds().filter { search.isNotBlank() && it.contains(search, true) }.sorted().take(6).forEach {
                TextButton({ onPick(it) }) { Text(it) }
            }
        }
    }
    val naming: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit = { room, place, onRoom, onPlace ->
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(room, onRoom, Modifier.fillMaxWidth(), label = { Text(tr("Room name", "房间名称", locale)) })
            OutlinedTextField(place, onPlace, Modifier.fillMaxWidth(), label = { Text(tr("Location", "位置", locale)) })
        }
    }
    // The branches are checked in order. An expired code shows the renewal guide even if pairing
    // still holds it; a live code shows the QR; offline with no code offers Wi-Fi. Online with no
    // code and no expiry shows only the error, if one is set.
    val pairPanel: @Composable () -> Unit = {
        val guide = MemoPairingGuideMetrics(qrSide = 220.dp, compact = false)
        val current = pairing.value
        androidx.compose.runtime.CompositionLocalProvider(LocalMemoPairingGuideMetrics provides guide) {
            if (pairingExpired.value) {
                // The renewal button is enabled only while no request is running, so one renewal
                // at a time goes through displayAppNewCode.
                MemoExpiredPairingGuide(!busy.value, PairPanelNewCodeRef(client, pairing, verifier, pendingOwner, pairingExpired, name, location, zone, city, currentOrientation, scope, busy, error, locale))
            } else if (current != null) {
                // The bitmap is rebuilt only when the qr payload changes, not on every
                // recomposition.
                val qr = remember(current.qr) { qrBitmap(current.qr).asImageBitmap() }
                MemoPairingGuideSlots(
                    description = tr("Scan with Lorsaza Memo", "用 Lorsaza Memo 扫描", locale),
                    qr = { with(PairPanelQrImage(qr, guide, locale)) { Content() } },
                    footer = { with(PairPanelGuideSlots(guide, current, locale, zone)) { Content() } },
                )
            } else if (!online.value) {
                // Sends the setup flow to step 1 so the network can be configured; nothing else is
                // reset.
                Button({ step.intValue = 1 }) { with(PairPanelWifiText(locale)) { Content() } }
            }
            error.value?.let { Text(it) }
        }
    }
    val zoneLabel = zone.value
    // Once connected, the display syncs its memos; a new connection or a reconnect starts it over.
    val deviceEditor = remember { mutableStateOf(DeviceEditor.ROOM) }
    val manifest = remember { mutableStateOf<MemoSync?>(null) }
    val syncRestart = remember { mutableIntStateOf(0) }
    val sleepDisplay = remember { mutableStateOf(false) }
    val dock = remember { mutableStateOf(false) }
    // Starts as an empty set, although the type also allows null.
    val confirmableKeys = remember { mutableStateOf<Set<String>?>(emptySet()) }
    val retainedUntil = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    val syncHealth = remember { mutableStateOf(MemoSyncHealth()) }
    val replacementPendingAck = remember {
        // Read once from the "pending" key of memo_replacement_ack; no stored value gives null.
        mutableStateOf(replacementAckPreferences.getString("pending", null)?.let { client.json.decodeFromString<MemoReplacementPendingAck>(it) })
    }
    val available = remember { mutableStateOf<Set<String>>(emptySet()) }
    val currentId = remember { mutableStateOf<String?>(null) }
    val arrivingId = remember { mutableStateOf<String?>(null) }
    val clockAnchor = remember { mutableStateOf(0L to 0L) }
    val weather = remember { mutableStateOf<MemoWeather?>(null) }
    val paused = remember { mutableStateOf(false) }
    val recovery = remember { mutableStateOf<DisplayRecovery?>(null) }
    val syncAttempt = remember { mutableStateOf<DisplaySyncAttempt?>(null) }
    val syncLink = remember { mutableStateOf<DisplayLink?>(null) }
    // Reads receipts for the connection known at first composition, which can be null when
    // unpaired. Because the remember has no key, a later connection does not reread them here.
    val receipts = remember { mutableStateOf(receiptStore.read(connection.value?.display?.id)) }
    val receiptError = remember { mutableStateOf(false) }
    val syncGeneration = remember { mutableLongStateOf(0L) }
    val weatherNetwork = remember { mutableStateOf<String?>(null) }
    val receiptSyncSignal = remember { mutableIntStateOf(0) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The display's clock, on the server's time once a sync has anchored it; the memos due now play.
    LaunchedEffect(Unit) { memoDisplayClockLoop(clockAnchor, now) }
    // Recomputed on every recomposition from the manifest, the current time, the available set and
    // the retention map. The lambda lets the helper check each frame against the receipts holder.
    val active = memoActiveDisplayFrames(manifest.value, now.longValue, available.value, retainedUntil.value) { note, start ->
        acknowledged(receipts, note, start)
    }
    val wakeStream = remember { MemoWakeStream(activity, client) }
    // A display that starts with a saved connection reconnects first ("Welcome back"); no text sizes show yet.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once, so reconnecting happens only for a connection saved
        // before startup. The fresh mutableStateOf(false) belongs to this call alone.
        if (connection.value != null) DisplayAppReconnectAction(
            connection, syncGeneration, recovery, syncAttempt, syncLink, online, settingsPage, paused, dock,
            mutableStateOf(false), sleepDisplay, voiceEngine, syncRestart,
        )()
    }
    LaunchedEffect(connection.value?.token, syncRestart.intValue) {
        // When the token changes or syncRestart is bumped, the running sync is cancelled and
        // started again. A null connection ends it without a restart.
        val binding = connection.value ?: return@LaunchedEffect
        memoDisplaySyncStart(
            binding.token, binding, replacementAckPreferences, connectivity, syncHealth, cache, connection, manifest, available,
            confirmableKeys, retainedUntil, replacementPendingAck, binding.display.id, syncGeneration, syncAttempt, syncLink,
            online, weatherNetwork, recovery, client, prefs, receiptSyncSignal, settingsSavedSignal, currentOrientation, now,
            clockAnchor, cache.bindingVersion, name, location, zone, city, wakeStream, deviceEditor, receiptStore, currentId,
            arrivingId, weather, paused, dock, pairingComplete, receipts, receiptError, pairing, pendingOwner, pairingExpired,
            locale, error, settingsPage, step, manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours,
            showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, interval, transition, newest, standbyClock,
            keepAwake, boot,
        )
    }
    // The Connect page's Disconnect deletes the connection on the server, then opens the first pairing.
    val forget = remember { mutableStateOf(false) }
    LaunchedEffect(forget.value) {
        // The effect also reruns when forget goes back to false, and this return makes that run do
        // nothing.
        if (!forget.value) return@LaunchedEffect
        try {
            // If the reset throws, openFirstPairing is skipped and only the message is shown, so
            // the display keeps its current page.
            resetDisplayConnection(
                client, connection, cache, receiptStore, prefs, manifest, available, currentId, arrivingId, clockAnchor, weather,
                paused, dock, pairingComplete, recovery, syncAttempt, syncLink, online, receipts, receiptError, pairing,
                pendingOwner, replacementAckPreferences, replacementPendingAck, confirmableKeys, retainedUntil, pairingExpired,
                syncHealth, locale, error,
            )
            openFirstPairing(
                settingsPage, dock, step, prefs, locale, name, location, zone, manualZone, brightness, volume, sound, clock,
                clock24, voiceEnabled, quietHours, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, client,
                interval, transition, newest, standbyClock, keepAwake, boot, settingsSavedSignal,
            )
        } catch (cause: java.util.concurrent.CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error.value = cause.message
        } finally {
            // Clearing the flag in finally lets Disconnect be pressed again after success, failure
            // or cancellation.
            forget.value = false
        }
    }
    // The System page's connection and last successful sync, from the sync health (stamped on the elapsed-time clock).
    val syncStatus = syncHealth.value.notice(SystemClock.elapsedRealtime())?.let { memoConnectionMessage(it, manifest.value != null) }
        ?.let { tr(it.first, it.second, locale) } ?: if (online.value) tr("Connected", "已连接", locale) else tr("Offline", "离线", locale)
    // Formatting in Locale.US keeps the month abbreviation in English whatever the device
    // language. The zone is statusTime's zone, so it follows the configured zone or its fallback.
    val lastSuccessfulSync = syncHealth.value.lastSuccessfulSyncAt?.let {
        Instant.ofEpochMilli(it).atZone(statusTime.zone).format(DateTimeFormatter.ofPattern(if (clock24.value) "MMM d, HH:mm" else "MMM d, h:mm a", java.util.Locale.US))
    } ?: tr("Never", "从未", locale)
    // The arguments are positional and many neighbours share a type, so swapping two still
    // compiles. The seven labels and the seven drawables must stay in the same order. The trailing
    // () invokes the object that DisplayAppScreen returns.
    DisplayAppScreen(
        prefs, locale, client, settingsTime, deviceEditor, settingsPage,
        name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather,
        networkWeather, textSizeIndex, dateFormat, fahrenheit, city, interval, transition, newest, standbyClock, keepAwake, boot,
        step, settingsSavedSignal, rememberScrollState(), rememberScrollState(), listOf(1, 2, 3, 4, 5, 6), remember { mutableStateOf(null) },
        listOf(R.drawable.memo_tablet_settings, R.drawable.memo_tablet_settings, R.drawable.memo_tablet_display, R.drawable.memo_tablet_sound,
            R.drawable.memo_globe, R.drawable.memo_tablet_help, R.drawable.memo_tablet_system),
        listOf(
            tr("Room", "房间", locale), tr("Connect", "连接", locale), tr("Display", "显示", locale), tr("Slideshow & sound", "轮播与声音", locale),
            tr("Network", "网络", locale), tr("Help", "帮助", locale), tr("System", "系统", locale),
        ),
        pairingExpired.value, power, "", remember { FocusRequester() }, naming, scope, currentOrientation,
        zoneLabel, remember { FocusRequester() }, zonePicker, activity, remember { mutableStateOf(null) },
        remember { mutableStateOf(false) }, remember { mutableIntStateOf(0) }, manifest,
        remember { mutableIntStateOf(0) }, remember { mutableStateOf("") }, remember { mutableStateOf("") },
        remember { mutableStateOf(false) }, connection, syncRestart, remember { mutableStateOf("") },
        remember { mutableStateOf("") }, remember { mutableStateOf("") }, remember { mutableStateOf(false) },
        sleepDisplay, dock, voiceEngine, remember { mutableStateOf(null) },
        statusTime, voiceReady, sounds, chimeReady, sample, online,
        forget, pairing, pendingOwner, pairingLink, connectivity, replacementAckPreferences,
        confirmableKeys, retainedUntil, cache, receiptStore,
        syncHealth, busy, verifier,
        remember { mutableStateOf(prefs.getString(MEMO_PHYSICAL_REPLACEMENT, null)?.let { client.json.decodeFromString<MemoPhysicalPreparation>(it) }) },
        remember { mutableStateOf(false) }, replacementPendingAck, available,
        currentId, arrivingId, clockAnchor,
        weather, paused, pairingComplete, recovery,
        syncAttempt, syncLink, receipts,
        receiptError, pairingExpired, error, pairPanel, networkPanel, syncStatus, lastSuccessfulSync,
        remember { mutableStateOf("") }, remember { mutableStateOf(emptyList()) }, active, systemInformation, now,
    )()
}

/**
 * Asks the server for a first pairing code with a fresh verifier and the display's settings. A
 * code shown before is cancelled on the server, and the claim and expiry states start over.
 */
internal fun displayAppNewCode(
    client: MemoClient,
    pairing: MutableState<MemoPairing?>,
    verifier: MutableState<String?>,
    pendingOwner: MutableState<SetupClaimStatus?>,
    pairingExpired: MutableState<Boolean>,
    name: MutableState<String>,
    location: MutableState<String>,
    zone: MutableState<String>,
    city: MutableState<WeatherCity?>,
    currentOrientation: State<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    locale: String,
) {
    // Both writes happen before the launch, so busy already blocks the buttons during the same
    // frame and an older error disappears at once.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            val previous = pairing.value
            val previousVerifier = verifier.value
            // A code shown earlier is cancelled on the server only when both the code and its
            // verifier are still known.
            if (previous != null && previousVerifier != null) abandonPairingRequest(client, previous, previousVerifier)
            // The secret stays local. Only its challenge goes to the server, and the secret is
            // later sent as the verifier in the status and confirm requests.
            val secret = memoSecret()
            val settings = DisplaySettings(name.value, location.value, zone.value, city.value, currentOrientation.value)
            val body = JsonObject(mapOf(
                "challenge" to JsonPrimitive(memoChallenge(secret)),
                "settings" to client.json.encodeToJsonElement(DisplaySettings.serializer(), settings),
            ))
            val bytes = client.response("display/pairings", "POST", body, null)
            val data = client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
            // The verifier and the pairing are replaced only after the reply has been parsed. If
            // the request fails, both holders keep their earlier values.
            verifier.value = secret
            pairing.value = client.json.decodeFromJsonElement(MemoPairing.serializer(), data)
            pendingOwner.value = null
            pairingExpired.value = false
        } catch (cause: java.util.concurrent.CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // A null exception message falls back to a localized text, so some error always shows.
            error.value = cause.message ?: tr("Could not get a pairing code.", "无法获取配对码。", locale)
        } finally {
            // Runs on success, failure and cancellation alike, so the buttons are never left
            // disabled.
            busy.value = false
        }
    }
}

/**
 * Confirms the phone that claimed the first pairing code: the server answers with the display's
 * connection, which is kept in the vault, and the room's name, location and time zone replace the
 * drafts before "Your screen is connected" shows.
 */
internal fun displayAppConfirmFirstPair(
    connectivity: DisplayConnectivity,
    pairingState: MutableState<MemoPairing?>,
    pendingOwnerState: MutableState<SetupClaimStatus?>,
    client: MemoClient,
    activity: MainActivity,
    verifierState: MutableState<String?>,
    physicalReplacementState: MutableState<MemoPhysicalPreparation?>,
    replacementInstallingState: MutableState<Boolean>,
    connectionState: MutableState<MemoConnection?>,
    replacementAckPreferences: SharedPreferences,
    prefs: SharedPreferences,
    cache: DisplayCache,
    receiptStore: MemoDisplayReceipts,
    replacementPendingAckState: MutableState<MemoReplacementPendingAck?>,
    manifestState: MutableState<MemoSync?>,
    availableState: MutableState<Set<String>>,
    currentIdState: MutableState<String?>,
    arrivingIdState: MutableState<String?>,
    clockAnchorState: MutableState<Pair<Long, Long>>,
    weatherState: MutableState<MemoWeather?>,
    pausedState: MutableState<Boolean>,
    dockState: MutableState<Boolean>,
    pairingCompleteState: MutableState<Boolean>,
    recoveryState: MutableState<DisplayRecovery?>,
    syncAttemptState: MutableState<DisplaySyncAttempt?>,
    syncLinkState: MutableState<DisplayLink?>,
    onlineState: MutableState<Boolean>,
    confirmableKeysState: MutableState<Set<String>?>,
    retainedUntilState: MutableState<Map<String, Long>>,
    receiptsState: MutableState<List<PendingDisplayReceipt>>,
    receiptErrorState: MutableState<Boolean>,
    pairingExpiredState: MutableState<Boolean>,
    syncHealthState: MutableState<MemoSyncHealth>,
    locale: String,
    errorState: MutableState<String?>,
    nameState: MutableState<String>,
    locationState: MutableState<String>,
    zoneState: MutableState<String>,
    manualZoneState: MutableState<Boolean>,
    stepState: MutableIntState,
    brightnessState: MutableFloatState,
    volumeState: MutableFloatState,
    soundState: MutableState<Boolean>,
    clockState: MutableState<Boolean>,
    clock24State: MutableState<Boolean>,
    voiceEnabledState: MutableState<Boolean>,
    quietHoursState: MutableState<Boolean>,
    showWeatherState: MutableState<Boolean>,
    networkWeatherState: MutableState<Boolean>,
    textSizeIndexState: MutableIntState,
    dateFormatState: MutableIntState,
    fahrenheitState: MutableState<Boolean>,
    cityState: MutableState<WeatherCity?>,
    intervalState: MutableIntState,
    transitionState: MutableState<String>,
    newestState: MutableState<Boolean>,
    standbyClockState: MutableState<Boolean>,
    keepAwakeState: MutableState<Boolean>,
    bootState: MutableState<Boolean>,
    settingsSavedSignalState: MutableIntState,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    pairing: MemoPairing,
) {
    busyState.value = true
    errorState.value = null
    scope.launch {
        try {
            // The verifier is the same secret used during status polling. The server pairs it with
            // the challenge sent when the code was created.
            val bytes = client.response("display/pairings/${pairing.id}/confirm", "POST", memoObject("verifier" to verifierState.value), null)
            val data = client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
            // A code claimed for a replacement answers with the room's replacement, which the display prepares first.
            if (pendingOwnerState.value?.replacement == true) {
                val status = client.json.decodeFromJsonElement(MemoPhysicalReplacementStatus.serializer(), data)
                // checkNotNull throws IllegalStateException when the verifier, preparation token
                // or room is missing. The general catch then shows that message, and nothing is
                // saved.
                val preparation = MemoPhysicalPreparation(
                    MemoPhysicalPairing(pairing, checkNotNull(verifierState.value)), status.replacementId,
                    checkNotNull(status.preparationToken), checkNotNull(status.room),
                )
                // commit writes synchronously, so the preparation is on disk before the holders
                // change and before the launch returns.
                prefs.edit().putString(MEMO_PHYSICAL_REPLACEMENT, client.json.encodeToString(MemoPhysicalPreparation.serializer(), preparation)).commit()
                pairingState.value = null
                pendingOwnerState.value = null
                physicalReplacementState.value = preparation
                return@launch
            }
            val connection = client.json.decodeFromJsonElement(MemoConnection.serializer(), data)
            // The connection is stored in the vault before any holder changes. A failure here
            // leaves the display unpaired, with the error shown.
            client.vault.set(MEMO_DISPLAY_CONNECTION, client.json.encodeToString(MemoConnection.serializer(), connection))
            nameState.value = connection.display.name
            locationState.value = connection.display.location
            zoneState.value = connection.display.timeZone
            // The room's name, location and zone come from the server, and the step is raised
            // before saving, so all of them are persisted in one edit.
            stepState.intValue = 5
            displayAppSaveSettings(
                prefs, locale, nameState, locationState, zoneState, manualZoneState, brightnessState, volumeState, soundState,
                clockState, clock24State, voiceEnabledState, quietHoursState, showWeatherState, networkWeatherState,
                textSizeIndexState, dateFormatState, fahrenheitState, cityState, client, intervalState, transitionState,
                newestState, standbyClockState, keepAwakeState, bootState, stepState, settingsSavedSignalState,
            )
            pairingState.value = null
            verifierState.value = null
            pendingOwnerState.value = null
            // Set last, after the settings are saved. It cancels the status-polling loop and
            // starts the sync effect, which is keyed on the connection's token.
            connectionState.value = connection
            pairingCompleteState.value = true
        } catch (cause: java.util.concurrent.CancellationException) {
            throw cause
        } catch (cause: Exception) {
            errorState.value = cause.message
        } finally {
            busyState.value = false
        }
    }
}

/** Writes every display setting to memo_display and tells the settings' readers they changed. */
internal fun displayAppSaveSettings(
    prefs: SharedPreferences,
    locale: String,
    name: MutableState<String>,
    location: MutableState<String>,
    zone: MutableState<String>,
    manualZone: MutableState<Boolean>,
    brightness: MutableFloatState,
    volume: MutableFloatState,
    sound: MutableState<Boolean>,
    clock: MutableState<Boolean>,
    clock24: MutableState<Boolean>,
    voice: MutableState<Boolean>,
    quiet: MutableState<Boolean>,
    showWeather: MutableState<Boolean>,
    networkWeather: MutableState<Boolean>,
    textSizeIndex: MutableIntState,
    dateFormat: MutableIntState,
    fahrenheit: MutableState<Boolean>,
    city: MutableState<WeatherCity?>,
    client: MemoClient,
    interval: MutableIntState,
    transition: MutableState<String>,
    newest: MutableState<Boolean>,
    standbyClock: MutableState<Boolean>,
    keepAwake: MutableState<Boolean>,
    boot: MutableState<Boolean>,
    step: MutableIntState,
    settingsSavedSignal: MutableIntState,
) {
    // apply commits to memory at once and writes to disk in the background. A null city is written
    // as putString(key, null), which removes the key, so the next start reads null.
    settingsEditor(
        prefs, locale, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voice, quiet, showWeather,
        networkWeather, textSizeIndex, dateFormat, fahrenheit, city, client, interval, transition, newest, standbyClock,
        keepAwake, boot, step,
    ).apply()
    // The signal is bumped after apply, so any effect keyed on it already sees the new values when
    // it reads memo_display.
    settingsSavedSignal.intValue += 1
}

/** Every display setting in one memo_display edit, for the caller to apply or commit. */
internal fun settingsEditor(
    prefs: SharedPreferences,
    locale: String,
    name: MutableState<String>,
    location: MutableState<String>,
    zone: MutableState<String>,
    manualZone: MutableState<Boolean>,
    brightness: MutableFloatState,
    volume: MutableFloatState,
    sound: MutableState<Boolean>,
    clock: MutableState<Boolean>,
    clock24: MutableState<Boolean>,
    voice: MutableState<Boolean>,
    quiet: MutableState<Boolean>,
    showWeather: MutableState<Boolean>,
    networkWeather: MutableState<Boolean>,
    textSizeIndex: MutableIntState,
    dateFormat: MutableIntState,
    fahrenheit: MutableState<Boolean>,
    city: MutableState<WeatherCity?>,
    client: MemoClient,
    interval: MutableIntState,
    transition: MutableState<String>,
    newest: MutableState<Boolean>,
    standbyClock: MutableState<Boolean>,
    keepAwake: MutableState<Boolean>,
    boot: MutableState<Boolean>,
    step: MutableIntState,
): SharedPreferences.Editor = prefs.edit()
        .putString("locale", locale).putString("name", name.value).putString("location", location.value)
        .putString("zone", zone.value).putBoolean("manual_zone", manualZone.value)
        .putFloat("brightness", brightness.floatValue).putFloat("volume", volume.floatValue)
        .putBoolean("sound", sound.value).putBoolean("clock", clock.value).putBoolean("clock_24", clock24.value)
        .putBoolean("voice", voice.value).putBoolean("quiet_hours", quiet.value).putBoolean("weather", showWeather.value)
        .putBoolean("network_weather", networkWeather.value).putInt("text_size", textSizeIndex.intValue)
        .putInt("date_format", dateFormat.intValue).putBoolean("fahrenheit", fahrenheit.value)
        .putString("city", city.value?.let { client.json.encodeToString(WeatherCity.serializer(), it) })
        .putInt("interval", interval.intValue).putString("transition", transition.value).putBoolean("newest", newest.value)
        .putBoolean("standby_clock", standbyClock.value).putBoolean("keep_awake", keepAwake.value)
        .putBoolean("start_on_boot", boot.value).putInt("step", step.intValue)
