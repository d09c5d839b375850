/*
 * Asks the server to reset this display's connection, then clears local connection state and
 * reopens first-time pairing. Control runs in a fixed order: it reads the stored token, posts the
 * reset, and checks that the reply confirms revocation. Only then does it hand the connection and
 * sync states to replaceConnection and the setup and settings states to openFirstPairing. All the
 * states belong to the caller, and this function writes only forgetState itself. Any failure in
 * the server step except a 401 propagates to the caller before local state is touched.
 */
package app.lorsaza.memo

import android.content.SharedPreferences

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.jallador.core.ApiException

import kotlin.Pair
import kotlin.text.Charsets

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Suspends during the network call. Exceptions that are not swallowed reach the calling coroutine,
 * so the caller must be ready to handle a failed reset.
 */
internal suspend fun replaceRevokedConnection(
    client: MemoClient,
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
    pairingState: MutableState<MemoPairing?>,
    pendingOwnerState: MutableState<SetupClaimStatus?>,
    pairingExpiredState: MutableState<Boolean>,
    syncHealthState: MutableState<MemoSyncHealth>,
    locale: String,
    errorState: MutableState<String?>,
    forgetState: MutableState<Boolean>,
    settingsPageState: MutableIntState,
    stepState: MutableIntState,
    nameState: MutableState<String>,
    locationState: MutableState<String>,
    zoneState: MutableState<String>,
    manualZoneState: MutableState<Boolean>,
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
) {
    // With no current connection, or no token on it, the function returns at once: nothing is
    // posted and no state is reset.
    val token = connectionState.value?.token ?: return
    try {
        // Sends an empty JSON object as the body and authorizes the call with the connection's
        // token. The raw reply bytes are parsed below.
        val bytes = client.response("display/reset", "POST", JsonObject(emptyMap()), token)
        // getValue throws NoSuchElementException when the reply has no "data" field. That
        // exception is not an ApiException, so it escapes the catch and skips the local reset.
        val data = client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
        // If "data" is not a JSON object, decoding throws. Example: {"data":{"revoked":true}}
        // passes the check below, but {"data":{"revoked":"true"}} fails, because a string
        // primitive never equals the boolean JsonPrimitive(true).
        val verified = client.json.decodeFromJsonElement(JsonObject.serializer(), data)
        // The server must confirm that the connection was revoked.
        check(verified["revoked"] == JsonPrimitive(true))
    } catch (exception: ApiException) {
        // An unauthorized reply means the connection is already gone.
        if (exception.status != 401) throw exception
    }
    // Reached only when revocation was confirmed or the server answered 401. The final positional
    // argument is null.
    replaceConnection(
        connectionState = connectionState,
        replacementAckPreferences = replacementAckPreferences,
        client = client,
        prefs = prefs,
        cache = cache,
        receiptStore = receiptStore,
        replacementPendingAckState = replacementPendingAckState,
        manifestState = manifestState,
        availableState = availableState,
        currentIdState = currentIdState,
        arrivingIdState = arrivingIdState,
        clockAnchorState = clockAnchorState,
        weatherState = weatherState,
        pausedState = pausedState,
        dockState = dockState,
        pairingCompleteState = pairingCompleteState,
        recoveryState = recoveryState,
        syncAttemptState = syncAttemptState,
        syncLinkState = syncLinkState,
        onlineState = onlineState,
        confirmableKeysState = confirmableKeysState,
        retainedUntilState = retainedUntilState,
        receiptsState = receiptsState,
        receiptErrorState = receiptErrorState,
        pairingState = pairingState,
        pendingOwnerState = pendingOwnerState,
        pairingExpiredState = pairingExpiredState,
        syncHealthState = syncHealthState,
        locale = locale,
        errorState = errorState,
        null,
    )
    // Cleared after the connection is replaced and before pairing opens, so the forget step does
    // not stay active on the new pairing screen.
    forgetState.value = false
    // Runs last, after replaceConnection has returned. It receives the setup and settings states,
    // which replaceConnection does not get.
    openFirstPairing(
        settingsPageState = settingsPageState,
        dockState = dockState,
        stepState = stepState,
        prefs = prefs,
        locale = locale,
        nameState = nameState,
        locationState = locationState,
        zoneState = zoneState,
        manualZoneState = manualZoneState,
        brightnessState = brightnessState,
        volumeState = volumeState,
        soundState = soundState,
        clockState = clockState,
        clock24State = clock24State,
        voiceEnabledState = voiceEnabledState,
        quietHoursState = quietHoursState,
        showWeatherState = showWeatherState,
        networkWeatherState = networkWeatherState,
        textSizeIndexState = textSizeIndexState,
        dateFormatState = dateFormatState,
        fahrenheitState = fahrenheitState,
        cityState = cityState,
        client = client,
        intervalState = intervalState,
        transitionState = transitionState,
        newestState = newestState,
        standbyClockState = standbyClockState,
        keepAwakeState = keepAwakeState,
        bootState = bootState,
        settingsSavedSignalState = settingsSavedSignalState,
    )
}
