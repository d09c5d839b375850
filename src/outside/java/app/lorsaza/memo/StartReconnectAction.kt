/*
 * Wraps startReconnect as a no-argument function object, so the reconnect step can be handed
 * around as a () -> Unit while this object holds the shared Compose state it needs. Each call
 * passes the same thirteen holders, in constructor order, and the object keeps no state of its
 * own.
 */
package app.lorsaza.memo

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private class StartReconnectAction(
    private val connection: MutableState<MemoConnection?>,
    private val syncGeneration: MutableLongState,
    private val recovery: MutableState<DisplayRecovery?>,
    private val syncAttempt: MutableState<DisplaySyncAttempt?>,
    private val syncLink: MutableState<DisplayLink?>,
    private val online: MutableState<Boolean>,
    private val settingsPage: MutableIntState,
    private val paused: MutableState<Boolean>,
    private val dock: MutableState<Boolean>,
    private val showTextSizes: MutableState<Boolean>,
    private val sleepDisplay: MutableState<Boolean>,
    private val voiceEngine: MutableState<TextToSpeech?>,
    private val syncRestart: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The holders themselves are passed rather than their values, so startReconnect can read
        // and write the live state at each call.
        startReconnect(connection, syncGeneration, recovery, syncAttempt, syncLink, online, settingsPage, paused, dock, showTextSizes, sleepDisplay, voiceEngine, syncRestart)
    }
}
