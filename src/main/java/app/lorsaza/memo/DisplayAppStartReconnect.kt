package app.lorsaza.memo

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Starts over from the reconnect page: a fresh attempt with a recovery bound to it, the screen
 * back to its plain memo view with speech stopped, and syncRestart raised so the sync starts again.
 */
internal fun displayAppStartReconnect(
    connection: MutableState<MemoConnection?>,
    syncGeneration: MutableLongState,
    recovery: MutableState<DisplayRecovery?>,
    syncAttempt: MutableState<DisplaySyncAttempt?>,
    syncLink: MutableState<DisplayLink?>,
    online: MutableState<Boolean>,
    settingsPage: MutableIntState,
    paused: MutableState<Boolean>,
    dock: MutableState<Boolean>,
    showTextSizes: MutableState<Boolean>,
    sleepDisplay: MutableState<Boolean>,
    voiceEngine: MutableState<TextToSpeech?>,
    syncRestart: MutableIntState,
) {
    val displayId = connection.value?.display?.id ?: return
    syncGeneration.longValue += 1
    val attempt = DisplaySyncAttempt(displayId, syncGeneration.longValue)
    syncAttempt.value = attempt
    recovery.value = DisplayRecovery(attempt)
    syncLink.value = null
    online.value = false
    settingsPage.intValue = 0
    paused.value = false
    dock.value = false
    showTextSizes.value = false
    sleepDisplay.value = false
    voiceEngine.value?.stop()
    syncRestart.intValue += 1
}
