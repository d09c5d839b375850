/*
 * Unregisters the given observer from its lifecycle when the effect leaves composition, so it
 * receives no further events.
 */
package app.lorsaza.memo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class MemoWifiObserverEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer = observer)
    }
}
