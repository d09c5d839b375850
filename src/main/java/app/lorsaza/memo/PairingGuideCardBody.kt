/*
 * Wraps a composable lambda in an object that invokes it unchanged.
 */
package app.lorsaza.memo

import androidx.compose.runtime.Composable

private class PairingGuideCardBody(private val content: @Composable () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        content()
    }
}
