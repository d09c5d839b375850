/*
 * Finishes text-to-speech setup after engine initialization: it picks an offline English voice,
 * records whether setting it succeeded, then sets speech audio attributes for notification events.
 */
package app.lorsaza.memo

import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlin.jvm.internal.Ref

private suspend fun kotlinx.coroutines.CoroutineScope.setUpVoice(
    ownedEngine: Ref.ObjectRef<TextToSpeech?>,
    result: Int,
    voiceEngine: MutableState<TextToSpeech?>,
    voiceReady: MutableState<Boolean>
) {
    val engine = ownedEngine.element ?: return
    // Ignores the result when voiceEngine now holds a different engine or when initialization did
    // not succeed.
    if (voiceEngine.value !== engine || result != TextToSpeech.SUCCESS) return
    // Offline English voices only; US English wins, otherwise the highest quality one.
    val voice = runCatching {
        // A null voice list or a thrown error yields no voice, so voiceReady is left untouched.
        engine.voices.orEmpty()
            .filter { item -> !item.isNetworkConnectionRequired && item.locale.language == "en" }
            .maxByOrNull { item -> if (item.locale == Locale.US) Int.MAX_VALUE else item.quality }
    }.getOrNull()
    if (voice != null) voiceReady.value = engine.setVoice(voice) == TextToSpeech.SUCCESS
    // This is applied even when no voice was chosen.
    engine.audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
}
