/*
 * Stops and shuts down the owned TextToSpeech engine when its Compose effect is disposed, then
 * unpublishes it only if it is still the engine shown to readers.
 */
package app.lorsaza.memo

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class VoiceEngineDisposer(
    private val ownedEngine: Ref.ObjectRef<TextToSpeech?>,
    private val voiceEngine: MutableState<TextToSpeech?>,
    private val voiceReady: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        ownedEngine.element?.stop()
        ownedEngine.element?.shutdown()
        // Only unpublish the engine if it is still the one this effect owns.
        if (voiceEngine.value === ownedEngine.element) {
            voiceReady.value = false
            voiceEngine.value = null
        }
        // This is cleared last so that pickEnglishVoice, which reads this reference, returns early
        // if it runs afterward.
        ownedEngine.element = null
    }
}
