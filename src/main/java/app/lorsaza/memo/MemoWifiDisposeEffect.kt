/*
 * Tears down a Wi-Fi listening effect when it leaves the composition. It clears the shared
 * listening flag and both Compose states, then unregisters the receiver, but only if the
 * registered flag says it was registered.
 */
package app.lorsaza.memo

import android.content.BroadcastReceiver
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

class MemoWifiDisposeEffect(
    private val listening: Ref.BooleanRef,
    private val registered: Ref.BooleanRef,
    private val scope: DisposableEffectScope,
    private val discoveryListening: MutableState<Boolean>,
    private val scanInFlight: MutableState<Boolean>,
    private val activity: MainActivity,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        listening.element = false
        discoveryListening.value = false
        scanInFlight.value = false
        if (registered.element) {
            // runCatching absorbs the IllegalArgumentException that unregisterReceiver throws when
            // the receiver is no longer registered.
            runCatching { activity.unregisterReceiver(receiver) }
        }
    }
}
