/*
 * A disposable effect result whose dispose does nothing, for effects that need no cleanup.
 */
package app.lorsaza.memo

import androidx.compose.runtime.DisposableEffectResult

class MemoWifiEmptyEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
