/*
 * Wraps the display's shared Compose state holders in one no-argument function object, so a
 * reconnect can be passed wherever a () -> Unit callback fits. The class keeps no state of its
 * own, and each invoke forwards the same holders to displayAppStartReconnect.
 */
package app.lorsaza.memo

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * The class keeps the holders rather than their values, so each call sees the current state and
 * one instance can be reused.
 */
internal class DisplayAppReconnectAction(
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
    /**
     * Named arguments stop same-typed holders such as paused and dock from being swapped.
     */
    override fun invoke() {
        displayAppStartReconnect(
            connection = connection,
            syncGeneration = syncGeneration,
            recovery = recovery,
            syncAttempt = syncAttempt,
            syncLink = syncLink,
            online = online,
            settingsPage = settingsPage,
            paused = paused,
            dock = dock,
            showTextSizes = showTextSizes,
            sleepDisplay = sleepDisplay,
            voiceEngine = voiceEngine,
            syncRestart = syncRestart
        )
    }
}
