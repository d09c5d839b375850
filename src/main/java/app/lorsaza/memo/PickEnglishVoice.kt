/*
 * Applies a TextToSpeech status to the engine held in ownedEngine, but only while that engine is
 * still the one published in voiceEngine.
 */
package app.lorsaza.memo

import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlin.jvm.internal.Ref

/** Picks the best installed offline English voice, preferring en-US, and sets the engine's audio attributes. */
internal fun pickEnglishVoice(
    ownedEngine: Ref.ObjectRef<TextToSpeech?>,
    status: Int,
    voiceEngine: MutableState<TextToSpeech?>,
    voiceReady: MutableState<Boolean>,
) {
    val engine = ownedEngine.element ?: return
    if (voiceEngine.value !== engine || status != TextToSpeech.SUCCESS) return
    // Any failure while listing voices yields null, which leaves voiceReady unchanged.
    val best = runCatching {
        @Suppress("DEPRECATION")
        (engine.voices ?: emptySet())
            .filter { !it.isNetworkConnectionRequired && it.locale.language == "en" }
            .maxByOrNull { if (it.locale == Locale.US) Int.MAX_VALUE else it.quality }
    }.getOrNull()
    if (best != null) voiceReady.value = engine.setVoice(best) == TextToSpeech.SUCCESS
    // This runs even when no voice was chosen.
    engine.setAudioAttributes(
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
    )
}
