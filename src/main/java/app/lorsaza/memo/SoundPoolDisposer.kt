/*
 * Releases the given SoundPool when its Compose effect leaves, so the pool must not be used
 * afterwards.
 */
package app.lorsaza.memo

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult

internal class SoundPoolDisposer(private val sounds: SoundPool) : DisposableEffectResult {
    override fun dispose() = sounds.release()
}
