/*
 * Draws the display's part of the first-pairing screen. When a phone has claimed the code and the
 * link can be probed, it shows the phone's label with Confirm and Cancel buttons; otherwise it
 * shows one status line. The class holds every state object the pairing handlers need and passes
 * them to displayAppConfirmFirstPair or displayAppNewCode, along with the coroutine scope
 * and busyState. Both buttons are disabled while busyState is true, so only one action can run at
 * a time. The composable reads pairingState, pendingOwnerState and pairingLinkState on each
 * recomposition, so a change to any of them switches between the two layouts.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Most parameters are state holders rather than plain values, so the handlers called below can
 * write results back and the screen picks them up on the next recomposition. expiredPairing and
 * locale are fixed at construction, so changing either needs a new instance.
 */
internal class DisplayPairingContent(
    private val expiredPairing: Boolean,
    private val pairingState: MutableState<MemoPairing?>,
    private val pendingOwnerState: MutableState<SetupClaimStatus?>,
    private val pairingLinkState: State<DisplayLink?>,
    private val connectivity: DisplayConnectivity,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val locale: String,
    private val client: MemoClient,
    private val replacementAckPreferences: SharedPreferences,
    private val confirmableKeysState: MutableState<Set<String>?>,
    private val retainedUntilState: MutableState<Map<String, Long>>,
    private val prefs: SharedPreferences,
    private val cache: DisplayCache,
    private val receiptStore: MemoDisplayReceipts,
    private val syncHealthState: MutableState<MemoSyncHealth>,
    private val activity: MainActivity,
    private val currentOrientationState: State<String>,
    private val busyState: MutableState<Boolean>,
    private val verifierState: MutableState<String?>,
    private val physicalReplacementState: MutableState<MemoPhysicalPreparation?>,
    private val replacementInstallingState: MutableState<Boolean>,
    private val connectionState: MutableState<MemoConnection?>,
    private val replacementPendingAckState: MutableState<MemoReplacementPendingAck?>,
    private val manifestState: MutableState<MemoSync?>,
    private val availableState: MutableState<Set<String>>,
    private val currentIdState: MutableState<String?>,
    private val arrivingIdState: MutableState<String?>,
    private val clockAnchorState: MutableState<Pair<Long, Long>>,
    private val weatherState: MutableState<MemoWeather?>,
    private val pausedState: MutableState<Boolean>,
    private val dockState: MutableState<Boolean>,
    private val pairingCompleteState: MutableState<Boolean>,
    private val recoveryState: MutableState<DisplayRecovery?>,
    private val syncAttemptState: MutableState<DisplaySyncAttempt?>,
    private val syncLinkState: MutableState<DisplayLink?>,
    private val onlineState: MutableState<Boolean>,
    private val receiptsState: MutableState<List<PendingDisplayReceipt>>,
    private val receiptErrorState: MutableState<Boolean>,
    private val pairingExpiredState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val nameState: MutableState<String>,
    private val locationState: MutableState<String>,
    private val zoneState: MutableState<String>,
    private val manualZoneState: MutableState<Boolean>,
    private val stepState: MutableIntState,
    private val brightnessState: MutableFloatState,
    private val volumeState: MutableFloatState,
    private val soundState: MutableState<Boolean>,
    private val clockState: MutableState<Boolean>,
    private val clock24State: MutableState<Boolean>,
    private val voiceEnabledState: MutableState<Boolean>,
    private val quietHoursState: MutableState<Boolean>,
    private val showWeatherState: MutableState<Boolean>,
    private val networkWeatherState: MutableState<Boolean>,
    private val textSizeIndexState: MutableIntState,
    private val dateFormatState: MutableIntState,
    private val fahrenheitState: MutableState<Boolean>,
    private val cityState: MutableState<WeatherCity?>,
    private val intervalState: MutableIntState,
    private val transitionState: MutableState<String>,
    private val newestState: MutableState<Boolean>,
    private val standbyClockState: MutableState<Boolean>,
    private val keepAwakeState: MutableState<Boolean>,
    private val bootState: MutableState<Boolean>,
    private val settingsSavedSignalState: MutableIntState,
) {
    // Lets a caller render this as content() inside a composition; every input comes from the
    // constructor fields.
    @Composable
    operator fun invoke() {
        // Copied into locals so the null checks below smart-cast, and the same values seen by the
        // condition are the ones handed to the Confirm handler; pairing goes in last as a non-null
        // MemoPairing.
        val pairing = pairingState.value
        // The status line below is chosen in order. If expiredPairing is true it says the code
        // expired, even when a phone has claimed it. If not expired and canProbe is true it says
        // it is waiting for the phone. If the link is null or cannot be probed it asks for Wi-Fi.
        // For example, pairing and owner set, not expired, but link null gives the Wi-Fi message,
        // because null == true is false.
        val pendingOwner = pendingOwnerState.value
        // Confirmation controls only appear once a phone has claimed a live code and the link is reachable.
        if (pairing != null && pendingOwner != null && !expiredPairing && pairingLinkState.value?.canProbe == true) {
            // End alignment keeps the label and both buttons flush right, 6 dp apart.
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The label appears only when phone and label are both non-null and the text is
                // not blank; "  " or a missing phone skips it and leaves just the buttons.
                pendingOwner.phone?.label?.takeIf(String::isNotBlank)?.let {
                    // Same colour and size as the status line, so the label reads as part of that
                    // text rather than as a control.
                    Text(it, color = SecondaryInk, fontSize = 18.sp)
                }
                // The arguments are positional and must match the order of
                // displayAppConfirmFirstPair's parameters. Many share a type, such as the
                // MutableState<Boolean> toggles and the MutableIntState indexes, so swapping two
                // still compiles but routes values into the wrong settings. Change this list and
                // that signature together. currentOrientationState is not passed here, though
                // Cancel receives it.
                Button(
                    onClick = {
                        displayAppConfirmFirstPair(
                            connectivity,
                            pairingState,
                            pendingOwnerState,
                            client,
                            activity,
                            verifierState,
                            physicalReplacementState,
                            replacementInstallingState,
                            connectionState,
                            replacementAckPreferences,
                            prefs,
                            cache,
                            receiptStore,
                            replacementPendingAckState,
                            manifestState,
                            availableState,
                            currentIdState,
                            arrivingIdState,
                            clockAnchorState,
                            weatherState,
                            pausedState,
                            dockState,
                            pairingCompleteState,
                            recoveryState,
                            syncAttemptState,
                            syncLinkState,
                            onlineState,
                            confirmableKeysState,
                            retainedUntilState,
                            receiptsState,
                            receiptErrorState,
                            pairingExpiredState,
                            syncHealthState,
                            locale,
                            errorState,
                            nameState,
                            locationState,
                            zoneState,
                            manualZoneState,
                            stepState,
                            brightnessState,
                            volumeState,
                            soundState,
                            clockState,
                            clock24State,
                            voiceEnabledState,
                            quietHoursState,
                            showWeatherState,
                            networkWeatherState,
                            textSizeIndexState,
                            dateFormatState,
                            fahrenheitState,
                            cityState,
                            intervalState,
                            transitionState,
                            newestState,
                            standbyClockState,
                            keepAwakeState,
                            bootState,
                            settingsSavedSignalState,
                            scope,
                            busyState,
                            pairing,
                        )
                    },
                    enabled = !busyState.value,
                    modifier = Modifier.heightIn(min = 56.dp),
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
                ) {
                    // tr takes an English and a Chinese string with the locale and
                    // returns the one to show; the same call pattern is used for every label on
                    // this screen.
                    Text(tr("Confirm", "确认", locale))
                }
                // Cancel gets a much smaller set than Confirm: the client, the pairing, verifier,
                // owner and expiry states, the name, location, zone and city states, the
                // orientation, scope, busy flag, error state and locale. It stays disabled while
                // busy, so it cannot interrupt a confirm that is still running.
                TextButton(
                    enabled = !busyState.value,
                    onClick = {
                        displayAppNewCode(
                            client,
                            pairingState,
                            verifierState,
                            pendingOwnerState,
                            pairingExpiredState,
                            nameState,
                            locationState,
                            zoneState,
                            cityState,
                            currentOrientationState,
                            scope,
                            busyState,
                            errorState,
                            locale,
                        )
                    },
                ) {
                    // This is a TextButton rather than a Button, so Cancel looks less prominent
                    // than Confirm and has no 56 dp minimum height.
                    Text(tr("Cancel", "取消", locale))
                }
            }
        } else Text(
            if (expiredPairing) tr("This code expired.", "\u914d\u5bf9\u7801\u5df2\u8fc7\u671f\u3002", locale) else if (pairingLinkState.value?.canProbe == true) tr("Waiting for your phone\u2026", "\u6b63\u5728\u7b49\u5f85\u4f60\u7684\u624b\u673a\u2026", locale) else tr("Connect to Wi-Fi to continue.", "\u8fde\u63a5 Wi-Fi \u540e\u7ee7\u7eed\u3002", locale),
            color = SecondaryInk,
            fontSize = 18.sp,
        )
    }
}
