/*
 * Shows nearby Wi-Fi networks and joins one of them, keeping all of its state in remembered
 * Compose values and reporting each page change through onPage. Discovery works in a loop: one
 * effect registers a broadcast receiver, another asks for location permission or requests a scan,
 * and the receiver loads scan results into candidates. Tapping a row calls openJoinForm, which opens a
 * password or network-name form, and connect then starts the join. On Android 11 and later the
 * join goes through the system add-network screen; on older releases it goes through
 * WifiConfiguration. A polling loop runs every 1.2 seconds, reads the connection, and ends a
 * pending join on success, on a switch to another network, or after 35 seconds. joinGeneration is
 * increased for every attempt so that results from stale attempts are ignored.
 */
package app.lorsaza.memo

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * This is a top-level value, so the scan throttle survives this screen leaving and re-entering
 * composition and is shared by every MemoWifi instance.
 */
private val memoWifiScanBudget = MemoWifiScanBudget()

/**
 * WifiConfiguration, scanResults, startScan, connectionInfo and configuredNetworks are deprecated
 * platform APIs, and they are used here on older releases.
 */
@Suppress("DEPRECATION")
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MemoWifi(
    activity: MainActivity,
    largeSetup: Boolean = false,
    onPage: (MemoWifiPage) -> Unit
) {
    // WifiManager is taken from the application context rather than the activity, as the platform
    // advises, so that it does not hold on to the activity.
    val wifi = remember { activity.applicationContext.getSystemService(WifiManager::class.java) }
    val connectivity = remember { activity.getSystemService(ConnectivityManager::class.java) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // This preference file records whether the location prompt has been shown before, so the
    // automatic prompt does not come back on later visits.
    val preferences = remember { activity.getSharedPreferences("memo_display", Context.MODE_PRIVATE) }
    // The device must report the Wi-Fi feature and WifiManager must not be null; discoveryBlock
    // receives this flag before any later wifi!! call is attempted.
    val hasWifiHardware = remember {
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI) &&
            wifi != null
    }
    // Reading latestPage.value always calls the newest onPage, even from effects and onDispose
    // that were captured in an earlier composition.
    val latestPage = rememberUpdatedState(onPage)
    var locationGranted by remember { mutableStateOf(locationAllowed(activity)) }
    // This becomes false only in onDispose; canDiscoverNow and the permission callback check it so
    // that late callbacks do nothing.
    var screenActive by remember { mutableStateOf(true) }
    // This mirrors the lifecycle as Compose state so that discoveryActive and the polling loop
    // restart when the screen resumes or pauses.
    var lifecycleResumed by remember {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    var permissionRequested by remember {
        mutableStateOf(preferences.getBoolean("wifi_discovery_permission_requested", false))
    }
    var permissionRequestPending by remember { mutableStateOf(false) }
    // This starts true only when the prompt was already shown in an earlier session and location
    // is still not allowed.
    var permissionDenied by remember { mutableStateOf(permissionRequested && !locationGranted) }
    var discoveryState by remember { mutableStateOf(MemoWifiDiscoveryState.READY) }
    // This is only a counter: increasing it re-runs the discovery effect that prompts or scans.
    var discoveryRequest by remember { mutableIntStateOf(0) }
    var discoveryListening by remember { mutableStateOf(false) }
    var scanBusy by remember { mutableStateOf(false) }
    // Each successful startScan increases this value, which restarts the 15-second watchdog for
    // that scan.
    var scanGeneration by remember { mutableLongStateOf(0L) }
    // This is an elapsedRealtime deadline in milliseconds, and 0 means no cooldown; Refresh stays
    // disabled while it is non-zero.
    var scanCooldownUntil by remember { mutableLongStateOf(0L) }
    // Each pair holds an SSID and the capabilities string of its strongest scan result.
    var candidates by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var connectedSsid by remember { mutableStateOf("") }
    var connected by remember { mutableStateOf(false) }
    var internetReady by remember { mutableStateOf(false) }
    var captivePortal by remember { mutableStateOf(false) }
    var page by remember { mutableStateOf(MemoWifiPage.NETWORKS) }
    var manualTarget by remember { mutableStateOf(false) }
    var target by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordProtected by remember { mutableStateOf(true) }
    var passwordVisible by remember { mutableStateOf(false) }
    // This is the elapsedRealtime time at which a pending join counts as failed; 0 means no join
    // is being timed, so the polling loop leaves the page alone.
    var joinDeadline by remember { mutableLongStateOf(0L) }
    // Only the legacy WifiConfiguration path sets these two ids; -1 means none.
    var previousNetworkId by remember { mutableIntStateOf(-1) }
    var requestedNetworkId by remember { mutableIntStateOf(-1) }
    var createdNetwork by remember { mutableStateOf(false) }
    // connect and cleanAttempt both increase this value, so a settings-screen result that belongs
    // to an earlier attempt will no longer match it.
    var joinGeneration by remember { mutableLongStateOf(0L) }
    // This holds the joinGeneration of the add-network screen that is open. While it is non-null,
    // connect refuses to start another join.
    var activeJoinResultRequest by remember { mutableStateOf<Long?>(null) }
    // An empty string moves focus to the Add network button, an SSID moves it to that network's
    // row, and null leaves focus where it is.
    var pendingNetworkFocusKey by remember { mutableStateOf<String?>(null) }
    // networkList adds a FocusRequester for each SSID it shows, and entries are never removed, so
    // earlier networks keep theirs.
    val focusTargets = remember { mutableMapOf<String, FocusRequester>() }
    val formFieldFocus = remember { FocusRequester() }
    val addNetworkFocus = remember { FocusRequester() }
    // This is the active network at the moment connect ran; the polling loop compares against it
    // to notice that the device moved to some other network.
    var networkBeforeJoin by remember { mutableStateOf<Network?>(null) }

    // The connected row, the captive-portal button, the Android 10 join path and the Wi-Fi
    // settings button all call this.
    fun openWifiSettings() {
        activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }

    // This reads the lifecycle directly instead of lifecycleResumed, so broadcast and permission
    // callbacks see the current state even before recomposition.
    fun canDiscoverNow(): Boolean =
        screenActive &&
            page == MemoWifiPage.NETWORKS &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    // This refreshes locationGranted as a side effect. A null result means nothing blocks
    // discovery, and every caller falls back with ?: on that basis.
    fun discoveryBlock(): MemoWifiDiscoveryState? {
        locationGranted = locationAllowed(activity)
        // If the LocationManager lookup throws or returns null, locationOn is passed as null
        // rather than false.
        val locationOn = runCatching {
            activity.getSystemService(LocationManager::class.java)?.isLocationEnabled
        }.getOrNull()
        // When wifi is null, the !! throws inside runCatching, so wifiOn becomes null.
        val wifiOn = runCatching { wifi!!.isWifiEnabled }.getOrNull()
        return memoWifiDiscoveryBlock(hasWifiHardware, locationGranted, locationOn, wifiOn, permissionDenied)
    }

    // The results are sorted strongest first, and distinctBy keeps the first entry, so each SSID
    // keeps its strongest result. For example, if "Home" appears at -50 and -70 dBm, the -50 entry
    // and its capabilities are kept. The function returns true when the list was refreshed, and
    // false after setting discoveryState.
    fun readNetworks(): Boolean {
        try {
            candidates = wifi!!.scanResults
                .sortedByDescending { it.level }
                .filter { it.SSID.isNotBlank() }
                .distinctBy { it.SSID }
                .map { it.SSID to it.capabilities }
            return true
        } catch (e: SecurityException) {
            locationGranted = locationAllowed(activity)
            if (!locationGranted) candidates = emptyList()
            discoveryState = discoveryBlock() ?: MemoWifiDiscoveryState.UNAVAILABLE
        } catch (e: Exception) {
            discoveryState = MemoWifiDiscoveryState.UNAVAILABLE
        }
        return false
    }

    // The steps run in order: foreground check, blocking conditions, receiver registered, cached
    // results, scan budget, and finally startScan.
    fun requestScan() {
        if (!canDiscoverNow()) return
        val block = discoveryBlock()
        if (block != null) {
            scanBusy = false
            // These four blocks empty the list because fresh results cannot be obtained. Any other
            // block keeps the networks already shown.
            if (
                block in listOf(
                    MemoWifiDiscoveryState.PERMISSION_NEEDED,
                    MemoWifiDiscoveryState.PERMISSION_DENIED,
                    MemoWifiDiscoveryState.LOCATION_OFF,
                    MemoWifiDiscoveryState.WIFI_OFF
                )
            ) {
                candidates = emptyList()
            }
            discoveryState = block
            return
        }
        // Without a registered receiver, scan results could never arrive, so no scan is started.
        if (!discoveryListening) {
            discoveryState = MemoWifiDiscoveryState.UNAVAILABLE
            return
        }
        // The cached results are read first, so the last known list appears at once even when the
        // scan that follows is throttled or one is already running.
        if (!readNetworks() || scanBusy) return
        val now = SystemClock.elapsedRealtime()
        // A positive delay means the budget does not allow a scan yet. For example, a delay of
        // 30000 at now = 100000 sets the cooldown to 130000, and Refresh stays disabled until the
        // cooldown effect clears it.
        val delayMillis = memoWifiScanBudget.delayMillis(now, Build.VERSION.SDK_INT)
        if (delayMillis > 0L) {
            scanCooldownUntil = now + delayMillis
            discoveryState = MemoWifiDiscoveryState.THROTTLED
            return
        }
        // The attempt is recorded before startScan, so a call that returns false or throws still
        // counts against the budget.
        memoWifiScanBudget.recordAttempt(now)
        try {
            if (wifi!!.startScan()) {
                scanCooldownUntil = 0L
                scanBusy = true
                scanGeneration += 1L
                discoveryState = MemoWifiDiscoveryState.SCANNING
            } else {
                // A refused scan disables Refresh for 5 seconds, for example until 105000 when now
                // is 100000.
                scanCooldownUntil = now + 5000
                discoveryState = discoveryBlock() ?: MemoWifiDiscoveryState.UNAVAILABLE
            }
        } catch (e: SecurityException) {
            discoveryState = discoveryBlock() ?: MemoWifiDiscoveryState.UNAVAILABLE
        } catch (e: Exception) {
            discoveryState = MemoWifiDiscoveryState.UNAVAILABLE
        }
    }

    fun restorePreviousNetwork() {}

    // Increasing joinGeneration first makes any pending add-network result stale before the join
    // state is cleared.
    fun cleanAttempt(restore: Boolean) {
        joinGeneration += 1L
        if (restore) restorePreviousNetwork()
        if (restore) createdNetwork
        createdNetwork = false
        networkBeforeJoin = null
    }

    // memoWifiRestoreAttempt decides whether to restore, based on whether a join was on screen and
    // whether it succeeded. Focus then returns to the chosen row, or to Add network after manual
    // entry, and all join fields are reset.
    fun showNetworks(joined: Boolean = false) {
        cleanAttempt(memoWifiRestoreAttempt(page == MemoWifiPage.JOINING, joined))
        pendingNetworkFocusKey = if (manualTarget) "" else target
        joinDeadline = 0L
        previousNetworkId = -1
        requestedNetworkId = -1
        password = ""
        passwordVisible = false
        page = MemoWifiPage.NETWORKS
    }

    // The attempt is always cleaned up with restore before the failure page is shown, and the
    // password is wiped.
    fun fail() {
        cleanAttempt(true)
        joinDeadline = 0L
        password = ""
        passwordVisible = false
        page = MemoWifiPage.FAILED
    }

    // Results that arrive after this screen was disposed are dropped. Otherwise permission is
    // re-read, and increasing discoveryRequest re-runs the discovery effect, which now scans or
    // shows the block.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (!screenActive) return@rememberLauncherForActivityResult
        permissionRequestPending = false
        locationGranted = locationAllowed(activity)
        permissionDenied = !locationGranted
        if (!locationGranted) discoveryState = MemoWifiDiscoveryState.PERMISSION_DENIED
        discoveryRequest += 1
    }

    // The request is written to preferences before the launch, so the automatic prompt does not
    // repeat. permissionRequestPending blocks a second launch and disables the Allow button until
    // the result arrives.
    fun requestLocation() {
        if (permissionRequestPending || !canDiscoverNow()) return
        permissionRequested = true
        permissionDenied = false
        preferences.edit().putBoolean("wifi_discovery_permission_requested", true).apply()
        permissionRequestPending = true
        // If the launch throws, the pending flag is cleared and the state is marked denied and
        // unavailable, which brings back the Allow and app-settings buttons.
        try {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            )
        } catch (e: Exception) {
            permissionRequestPending = false
            permissionDenied = true
            discoveryState = MemoWifiDiscoveryState.UNAVAILABLE
        }
    }

    // A result is used only when it belongs to the current joinGeneration and the joining page is
    // still showing; cancelled or superseded attempts are ignored.
    val joinResultLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val requestId = activeJoinResultRequest
        activeJoinResultRequest = null
        if (requestId == null || requestId != joinGeneration || page != MemoWifiPage.JOINING) {
            return@rememberLauncherForActivityResult
        }
        // The per-network result list exists only from Android 11. On older releases it is null,
        // which counts as no reported failure.
        val results = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            result.data?.getIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST)
        } else {
            null
        }
        // RESULT_OK without an ADD_OR_UPDATE_FAILED entry only starts the 35-second wait, and the
        // polling loop decides the outcome. A cancelled screen, or a list that contains that
        // failure code, ends in fail.
        if (
            result.resultCode == Activity.RESULT_OK &&
            results?.contains(Settings.ADD_WIFI_RESULT_ADD_OR_UPDATE_FAILED) != true
        ) {
            joinDeadline = SystemClock.elapsedRealtime() + 35_000L
        } else {
            fail()
        }
    }

    // An empty network name means manual entry of a hidden network. A join that is still running
    // is cleaned up and restored before the new form opens.
    fun openJoinForm(network: String, secured: Boolean) {
        cleanAttempt(page == MemoWifiPage.JOINING)
        manualTarget = network.isEmpty()
        target = network
        passwordProtected = secured
        passwordVisible = false
        password = ""
        page = if (manualTarget) MemoWifiPage.MANUAL else MemoWifiPage.PASSWORD
    }

    // connect returns at once while joining or while an add-network screen is open, so a double
    // tap cannot start two attempts.
    fun connect() {
        if (page == MemoWifiPage.JOINING || activeJoinResultRequest != null) return

        // Quotes an SSID or passphrase the way WifiConfiguration expects.
        fun quoted(value: String): String =
            "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

        // The name is trimmed here, and the polling loop compares against target.trim() in the
        // same way.
        val ssid = target.trim()
        joinGeneration += 1L
        // The active network is captured before any change, so the polling loop can later tell a
        // switch to another network apart from the original connection.
        networkBeforeJoin = connectivity!!.activeNetwork
        passwordVisible = false
        // On Android 10 (API 29) neither join path is used: the list comes back and system Wi-Fi
        // settings open instead.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            showNetworks()
            openWifiSettings()
            return
        }
        page = MemoWifiPage.JOINING
        try {
            // From Android 11 the join is a WifiNetworkSuggestion that is hidden for manual entry
            // and, only when protected, uses a WPA3 passphrase for an SAE-only network and a WPA2
            // passphrase otherwise, handed to the system add-network screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val builder = WifiNetworkSuggestion.Builder()
                    .setSsid(ssid)
                    .setIsHiddenSsid(manualTarget)
                if (passwordProtected) {
                    val capabilities = candidates.firstOrNull { it.first == ssid }?.second.orEmpty()
                    if ("SAE" in capabilities && "PSK" !in capabilities) {
                        builder.setWpa3Passphrase(password)
                    } else {
                        builder.setWpa2Passphrase(password)
                    }
                }
                // The generation is stored before launching so that joinResultLauncher can match
                // the result it receives.
                activeJoinResultRequest = joinGeneration
                val intent = Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
                    .putParcelableArrayListExtra(
                        Settings.EXTRA_WIFI_NETWORK_LIST,
                        arrayListOf(builder.build())
                    )
                joinResultLauncher.launch(intent)
                return
            }
            // Before Android 10 a WifiConfiguration is written directly. quoted escapes
            // backslashes and quotes, so my"net becomes "my\"net" with the outer quotes included.
            val configuration = WifiConfiguration()
            configuration.SSID = quoted(ssid)
            configuration.hiddenSSID = manualTarget
            if (passwordProtected) {
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                configuration.preSharedKey =
                    if (Regex("[0-9a-fA-F]{64}").matches(password)) password else quoted(password)
            } else {
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
            // The network id in use before the join is stored in previousNetworkId.
            previousNetworkId = wifi!!.connectionInfo.networkId
            // Saved networks are matched on the quoted SSID. A match is updated under its own id
            // instead of being added a second time.
            val existing = wifi.configuredNetworks?.firstOrNull { it.SSID == configuration.SSID }
            val networkId = if (existing != null) {
                configuration.networkId = existing.networkId
                wifi.updateNetwork(configuration)
            } else {
                wifi.addNetwork(configuration)
            }
            // createdNetwork is set only when a new configuration was added with a valid id.
            createdNetwork = existing == null && networkId >= 0
            requestedNetworkId = networkId
            // A negative id or a refused enable falls through to fail. Otherwise the device
            // reconnects and the 35-second deadline starts.
            if (networkId >= 0 && wifi.enableNetwork(networkId, true)) {
                wifi.reconnect()
                joinDeadline = SystemClock.elapsedRealtime() + 35_000L
                return
            }
            fail()
        } catch (e: Exception) {
            // Any exception clears the pending result marker, so connect is not blocked later, and
            // then fails the attempt.
            activeJoinResultRequest = null
            fail()
        }
    }

    // The parent is told about every page change, including the first page.
    LaunchedEffect(page) {
        latestPage.value(page)
    }

    // Focus moves after a page change, and also when a focus key is set while the network list is
    // showing.
    LaunchedEffect(page, pendingNetworkFocusKey) {
        when {
            // The manual form and the protected password form focus their first field; the form
            // for an open network takes no focus.
            page == MemoWifiPage.MANUAL || (page == MemoWifiPage.PASSWORD && passwordProtected) ->
                formFieldFocus.requestFocus()
            page == MemoWifiPage.NETWORKS -> {
                if (pendingNetworkFocusKey == "") {
                    addNetworkFocus.requestFocus()
                } else {
                    pendingNetworkFocusKey?.let { key -> focusTargets[key]?.requestFocus() }
                }
                // The key is consumed after one use, so the next recomposition does not steal
                // focus again.
                pendingNetworkFocusKey = null
            }
        }
    }

    // When the screen leaves composition, every later callback is stopped, a running join is
    // cleaned up with restore, the password is wiped, and the parent is told the list page is
    // showing.
    DisposableEffect(Unit) {
        onDispose {
            screenActive = false
            cleanAttempt(page == MemoWifiPage.JOINING)
            password = ""
            latestPage.value(MemoWifiPage.NETWORKS)
        }
    }

    val showSecondaryPage = page != MemoWifiPage.NETWORKS
    // Back from any secondary page returns to the list, which also cancels a running join.
    BackHandler(enabled = showSecondaryPage) {
        showNetworks()
    }

    // lifecycleResumed is updated on every lifecycle event, so effects keyed on it restart on
    // resume and pause.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            lifecycleResumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Discovery runs only while the list page is showing and the activity is resumed.
    val discoveryActive = lifecycleResumed && page == MemoWifiPage.NETWORKS
    // Registration lasts only while discovery is active. The alive flag makes broadcasts that
    // arrive after disposal do nothing.
    DisposableEffect(discoveryActive) {
        if (!discoveryActive) return@DisposableEffect onDispose {}
        var alive = true
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!alive || !canDiscoverNow()) return
                // New results end the busy state, and an empty list shows NO_RESULTS instead of
                // READY. A failed read has already set its own state.
                if (intent.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                    scanBusy = false
                    if (readNetworks()) {
                        discoveryState = if (candidates.isEmpty()) {
                            MemoWifiDiscoveryState.NO_RESULTS
                        } else {
                            MemoWifiDiscoveryState.READY
                        }
                    }
                } else {
                    val block = discoveryBlock()
                    if (block != null) {
                        scanBusy = false
                        candidates = emptyList()
                        discoveryState = block
                    } else {
                        discoveryRequest += 1
                    }
                }
            }
        }
        val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(LocationManager.MODE_CHANGED_ACTION)
        var registered = false
        try {
            // The flagged overload exists from API 33. Here the receiver is registered as
            // exported; older releases use the plain overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                activity.registerReceiver(receiver, filter)
            }
            registered = true
        } catch (e: Exception) {
            discoveryState = MemoWifiDiscoveryState.UNAVAILABLE
        }
        // requestScan reads this flag and refuses to scan while no receiver is listening.
        discoveryListening = registered
        // Disposal unregisters the receiver and clears the busy state, so a scan left unfinished
        // does not keep the progress bar or the disabled Refresh button.
        onDispose {
            alive = false
            if (registered) runCatching { activity.unregisterReceiver(receiver) }
            discoveryListening = false
            scanBusy = false
        }
    }

    // The effect re-runs when discovery starts, when permission changes, or when discoveryRequest
    // increases. When memoWifiAutoRequest returns true, the permission prompt is shown; otherwise
    // a scan is requested.
    LaunchedEffect(discoveryActive, locationGranted, discoveryRequest) {
        if (!discoveryActive) return@LaunchedEffect
        locationGranted = locationAllowed(activity)
        if (
            memoWifiAutoRequest(
                discoveryActive,
                hasWifiHardware,
                locationGranted,
                permissionRequested,
                permissionRequestPending
            )
        ) {
            requestLocation()
        } else {
            requestScan()
        }
    }

    // A scan that never reports results is treated as unavailable.
    LaunchedEffect(discoveryActive, scanGeneration) {
        // Only the scan started by this generation is timed. If no results arrive within 15
        // seconds while the screen is still in front, the busy state ends as unavailable.
        if (!discoveryActive || !scanBusy) return@LaunchedEffect
        delay(15_000L)
        if (canDiscoverNow() && scanBusy) {
            scanBusy = false
            discoveryState = MemoWifiDiscoveryState.UNAVAILABLE
        }
    }

    LaunchedEffect(discoveryActive, scanCooldownUntil) {
        // With a deadline of 130000 at time 100000, the effect waits 30 seconds and then clears
        // the cooldown. A deadline already in the past clears it at once, because the wait is
        // clamped to 0.
        if (!discoveryActive || scanCooldownUntil == 0L) return@LaunchedEffect
        delay((scanCooldownUntil - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        scanCooldownUntil = 0L
    }

    // Polls the connection while in the foreground and settles a pending join.
    LaunchedEffect(lifecycleResumed) {
        // The loop runs until the effect is cancelled by a pause, a resume, or the screen leaving
        // composition.
        if (!lifecycleResumed) return@LaunchedEffect
        while (true) {
            val allowed = locationAllowed(activity)
            // The value is written only when it changes, so the discovery effect keyed on
            // locationGranted does not restart on every poll.
            if (locationGranted != allowed) locationGranted = allowed
            val activeNetwork = connectivity!!.activeNetwork
            val capabilities = connectivity.getNetworkCapabilities(activeNetwork)
            // Connected means the active network uses Wi-Fi transport; internet and captive-portal
            // status come from that same network's capabilities.
            connected = capabilities != null &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            internetReady = connected && capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            captivePortal = connected && capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
            connectedSsid = if (connected) {
                runCatching {
                    // The surrounding quotes are stripped, and "<unknown ssid>" is turned into an
                    // empty string, so an unreadable name never matches a target.
                    wifi!!.connectionInfo.ssid.trim('"').takeUnless { it == "<unknown ssid>" } ?: ""
                }.getOrDefault("")
            } else {
                ""
            }
            // A join is settled only while the joining page is showing with a running deadline.
            // Before the add-network screen returns, the deadline is 0 and nothing happens here.
            if (page == MemoWifiPage.JOINING && joinDeadline > 0L) {
                val joined = connected && connectedSsid == target.trim()
                // If the active network changed to a different, named network, the join fails at
                // once. continue still waits 1.2 seconds before polling again.
                if (
                    networkBeforeJoin != null &&
                    activeNetwork != null &&
                    activeNetwork != networkBeforeJoin &&
                    connectedSsid.isNotEmpty() &&
                    connectedSsid != target.trim()
                ) {
                    fail()
                    delay(1200L)
                    continue
                }
                // A matching SSID on Wi-Fi counts as joined and returns to the list without
                // restore. Otherwise, once elapsedRealtime reaches the deadline, the join fails.
                if (joined || SystemClock.elapsedRealtime() >= joinDeadline) {
                    if (joined) {
                        joinDeadline = 0L
                        showNetworks(joined = true)
                    } else {
                        fail()
                    }
                }
            }
            delay(1200L)
        }
    }

    // These fields appear inline under the chosen row on the password page, or alone on the manual
    // page.
    val formFields: @Composable () -> Unit = {
        if (manualTarget) {
            // The network-name field and the password-protected checkbox are shown only for manual
            // entry.
            OutlinedTextField(
                value = target,
                onValueChange = { target = it },
                modifier = Modifier.fillMaxWidth().focusRequester(formFieldFocus),
                label = { Text(tr("Network name", "网络名称")) },
                singleLine = true
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = passwordProtected, onCheckedChange = { passwordProtected = it })
                Text(tr("Password protected", "需要密码"))
            }
        }
        if (passwordProtected) {
            // The password field takes the secondary focus only when no name field is above it.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (manualTarget) Modifier else Modifier.focusRequester(formFieldFocus)),
                label = { Text(tr("Password", "密码")) },
                singleLine = true,
                visualTransformation = if (passwordVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                }
            )
            TextButton(onClick = { passwordVisible = !passwordVisible }) {
                Text(
                    if (passwordVisible) tr("Hide password", "隐藏密码")
                    else tr("Show password", "显示密码")
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Connect needs only a non-blank name; a protected network may be submitted with an
            // empty password.
            Button(
                onClick = { connect() },
                modifier = Modifier.heightIn(min = if (largeSetup) 60.dp else 56.dp),
                enabled = target.isNotBlank()
            ) {
                Text(tr("Connect", "连接"))
            }
            TextButton(
                onClick = { showNetworks() },
                modifier = Modifier.heightIn(min = if (largeSetup) 60.dp else 56.dp)
            ) {
                Text(tr("Cancel", "取消"))
            }
        }
    }

    // The list is drawn on both the list page and the password page.
    val networkList: @Composable () -> Unit = {
        candidates.forEach { (network, capabilities) ->
            val rowFocus = focusTargets.getOrPut(network) { FocusRequester() }
            val current = connected && network == connectedSsid
            OutlinedButton(
                onClick = {
                    if (current) {
                        openWifiSettings()
                    } else {
                        // The network counts as secured when the capabilities contain WPA, WEP or
                        // SAE. For example, "[WPA2-PSK-CCMP][ESS]" counts as secured and "[ESS]"
                        // does not. Tapping the connected network opens system settings instead.
                        openJoinForm(
                            network,
                            "WPA" in capabilities || "WEP" in capabilities || "SAE" in capabilities
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (largeSetup) 60.dp else 56.dp)
                    .focusRequester(rowFocus)
            ) {
                Text(network, modifier = Modifier.weight(1f))
                if (current) MemoWifiConnectedBadge()
            }
            // The form opens under the row whose SSID equals target.
            if (page == MemoWifiPage.PASSWORD && network == target) {
                formFields()
            }
        }
    }

    // A larger text size applies to all text here when largeSetup is set.
    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.bodyLarge.copy(
            fontSize = if (largeSetup) 22.sp else 18.sp,
            lineHeight = if (largeSetup) 30.sp else 26.sp
        )
    ) {
        when (page) {
            MemoWifiPage.NETWORKS -> {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            tr("Wi-Fi networks", "Wi-Fi 网络"),
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold
                        )
                        OutlinedButton(
                            onClick = { requestScan() },
                            modifier = Modifier.heightIn(min = if (largeSetup) 60.dp else 56.dp),
                            enabled = locationGranted && hasWifiHardware && !scanBusy && scanCooldownUntil == 0L
                        ) {
                            Text(tr("Refresh", "刷新"))
                        }
                    }
                }
                // This line names the connected network only when it is missing from the list, or
                // when its name is unknown.
                if (connected && (connectedSsid.isBlank() || candidates.none { it.first == connectedSsid })) {
                    Text(
                        tr("Connected to Wi-Fi", "已连接 Wi-Fi") +
                            (if (connectedSsid.isEmpty()) "" else " · $connectedSsid"),
                        color = BrandBlue,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // A Wi-Fi connection that has not been validated reports either a captive portal
                // or no internet access.
                if (connected && !internetReady) {
                    Text(
                        if (captivePortal) {
                            tr("Sign in to your Wi-Fi network to continue.", "登录 Wi-Fi 网络后继续。")
                        } else {
                            tr(
                                "Connected to Wi-Fi without internet access.",
                                "已连接 Wi-Fi，暂时无法访问互联网。"
                            )
                        },
                        color = SecondaryInk
                    )
                }
                if (captivePortal) {
                    OutlinedButton(
                        onClick = { openWifiSettings() },
                        modifier = Modifier.heightIn(min = if (largeSetup) 60.dp else 56.dp)
                    ) {
                        Text(tr("Open Wi-Fi settings", "打开 Wi-Fi 设置"))
                    }
                }
                if (captivePortal) {
                    Text(
                        tr(
                            "In Wi-Fi settings, select the connected network and choose Sign in.",
                            "在 Wi-Fi 设置中选择已连接的网络，再选择登录。"
                        ),
                        color = SecondaryInk
                    )
                }
                // Every discovery state except READY shows a status line, announced politely to
                // accessibility services.
                val status = when (discoveryState) {
                    MemoWifiDiscoveryState.SCANNING ->
                        tr("Scanning for Wi-Fi networks…", "正在扫描 Wi-Fi 网络…")
                    MemoWifiDiscoveryState.NO_RESULTS ->
                        tr("No Wi-Fi networks found.", "未发现 Wi-Fi 网络。")
                    MemoWifiDiscoveryState.PERMISSION_NEEDED ->
                        tr(
                            "Allow location access to show nearby Wi-Fi networks.",
                            "允许定位权限后即可显示附近的 Wi-Fi 网络。"
                        )
                    MemoWifiDiscoveryState.PERMISSION_DENIED ->
                        if (
                            activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            tr(
                                "Allow precise location access to show nearby Wi-Fi networks.",
                                "请允许精确定位权限，以显示附近的 Wi-Fi 网络。"
                            )
                        } else {
                            tr(
                                "Location permission was denied. You can allow it when you’re ready.",
                                "定位权限未获允许，你可以在准备好后再开启。"
                            )
                        }
                    MemoWifiDiscoveryState.LOCATION_OFF ->
                        tr(
                            "Turn on Location services to find nearby Wi-Fi networks.",
                            "请开启系统定位服务，以查找附近的 Wi-Fi 网络。"
                        )
                    MemoWifiDiscoveryState.WIFI_OFF ->
                        tr(
                            "Wi-Fi is off. Turn it on in Wi-Fi settings.",
                            "Wi-Fi 已关闭，请在 Wi-Fi 设置中开启。"
                        )
                    MemoWifiDiscoveryState.THROTTLED ->
                        tr(
                            "Please wait before refreshing Wi-Fi networks again.",
                            "请稍后再刷新 Wi-Fi 网络。"
                        )
                    MemoWifiDiscoveryState.UNAVAILABLE ->
                        tr(
                            "Wi-Fi scanning is unavailable. Try again or open Wi-Fi settings.",
                            "暂时无法扫描 Wi-Fi，请重试或打开 Wi-Fi 设置。"
                        )
                    MemoWifiDiscoveryState.READY -> null
                }
                if (status != null) {
                    Text(
                        status,
                        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = SecondaryInk
                    )
                }
                if (scanBusy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // Allow is offered only with Wi-Fi hardware, and is disabled while a request is
                // pending.
                if (!locationGranted && hasWifiHardware) {
                    OutlinedButton(
                        onClick = ::requestLocation,
                        modifier = Modifier.heightIn(min = if (largeSetup) 60.dp else 56.dp),
                        enabled = !permissionRequestPending && hasWifiHardware
                    ) {
                        Text(tr("Allow location access", "允许定位权限"))
                    }
                    // After a denial, app settings become reachable; if they cannot be opened, the
                    // state shows unavailable.
                    if (permissionDenied) {
                        TextButton(
                            onClick = {
                                runCatching {
                                    activity.startActivity(
                                        Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + activity.packageName)
                                        )
                                    )
                                }.onFailure {
                                    discoveryState = MemoWifiDiscoveryState.UNAVAILABLE
                                }
                            },
                            modifier = Modifier.heightIn(min = if (largeSetup) 60.dp else 56.dp)
                        ) {
                            Text(tr("Open app settings", "打开应用设置"))
                        }
                    }
                }
                // Location settings are offered only when the block is that Location services are
                // off.
                if (discoveryState == MemoWifiDiscoveryState.LOCATION_OFF) {
                    TextButton(
                        onClick = {
                            runCatching {
                                activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            }.onFailure {
                                discoveryState = MemoWifiDiscoveryState.UNAVAILABLE
                            }
                        },
                        modifier = Modifier.heightIn(min = if (largeSetup) 60.dp else 56.dp)
                    ) {
                        Text(tr("Open Location settings", "打开定位设置"))
                    }
                }
                networkList()
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Add network opens the manual form and is the focus target when returning
                    // from manual entry.
                    OutlinedButton(
                        onClick = { openJoinForm("", true) },
                        modifier = Modifier
                            .heightIn(min = if (largeSetup) 60.dp else 56.dp)
                            .focusRequester(addNetworkFocus)
                    ) {
                        Text(tr("Add network", "添加网络"))
                    }
                    TextButton(
                        onClick = { openWifiSettings() },
                        modifier = Modifier.heightIn(min = if (largeSetup) 60.dp else 56.dp)
                    ) {
                        Text(tr("Wi-Fi settings", "Wi-Fi 设置"))
                    }
                }
            }
            // The password page redraws the list, with the form under the chosen row.
            MemoWifiPage.PASSWORD -> networkList()
            MemoWifiPage.MANUAL -> formFields()
            // Cancel during a join goes back through showNetworks, which cleans up the attempt.
            MemoWifiPage.JOINING -> {
                Text(
                    tr("Connecting…", "正在连接…") + " " + target,
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = SecondaryInk
                )
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                TextButton(
                    onClick = { showNetworks() },
                    modifier = Modifier.heightIn(min = if (largeSetup) 60.dp else 56.dp)
                ) {
                    Text(tr("Cancel", "取消"))
                }
            }
            // The failure page names the trimmed target as entered; Back to networks resets the
            // join state.
            MemoWifiPage.FAILED -> {
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = MemoCorner,
                    color = Color(0xFFF9EEE2)
                ) {
                    Text(
                        tr("Couldn’t connect to", "无法连接到") + " " + target,
                        Modifier.padding(12.dp)
                    )
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { showNetworks() },
                        modifier = Modifier.heightIn(min = if (largeSetup) 60.dp else 56.dp)
                    ) {
                        Text(tr("Back to networks", "返回网络列表"))
                    }
                }
            }
        }
    }
}

/**
 * Both permission results and the SDK level are passed to memoWifiLocationAllowed, which decides
 * what counts as allowed.
 */
private fun locationAllowed(activity: MainActivity): Boolean =
    memoWifiLocationAllowed(
        Build.VERSION.SDK_INT,
        activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED,
        activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    )

/**
 * This badge marks the row of the network that is currently connected; its icon has no content
 * description because the label already says Connected.
 */
@Composable
private fun MemoWifiConnectedBadge() {
    val green = Color(0xFF21563E)
    Surface(
        shape = CircleShape,
        color = Color(0xFFE8F4EE),
        contentColor = green
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Icon(
                painterResource(R.drawable.memo_proto_check),
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = green
            )
            Text(
                tr("Connected", "已连接"),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
