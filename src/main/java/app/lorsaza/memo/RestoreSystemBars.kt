/*
 * Makes the system bars visible again through the given controller when its Compose effect is
 * disposed.
 */
package app.lorsaza.memo

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class RestoreSystemBars(private val controller: WindowInsetsControllerCompat) : DisposableEffectResult {
    override fun dispose() = controller.show(WindowInsetsCompat.Type.systemBars())
}
