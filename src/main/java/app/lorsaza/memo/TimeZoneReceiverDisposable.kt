/*
 * Disposable effect result that unregisters the time-zone receiver from the given context when the
 * effect is disposed. The receiver must be registered on that same context, or unregisterReceiver
 * throws.
 */
package app.lorsaza.memo

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class TimeZoneReceiverDisposable(
    private val application: Context,
    private val receiver: TimeZoneReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        application.unregisterReceiver(receiver)
    }
}
