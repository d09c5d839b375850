/*
 * Wraps openPairing as a no-argument function object, so it can be handed to an action as its
 * click callback.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

internal class PhoneAppOpenPairing(
  private val pairInput: MutableState<String>,
  private val error: MutableState<String?>,
  private val pairDialog: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() = openPairing(pairInput, error, pairDialog)
}
