/*
 * Tracks startup timing and motion; only finished is Compose state, so only its changes recompose.
 */
package app.lorsaza.memo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MemoStartupState {
  var startedAtNanos: Long? = null
  var startedWithMotion = false
  var finished by mutableStateOf(false)
}
