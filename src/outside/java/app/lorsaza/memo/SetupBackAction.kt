/*
 * Wraps setupBack in a no-argument callback that passes the step, Wi-Fi page, panel key and zone
 * draft holders each time it runs.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

fun setupBackAction(
    step: MutableIntState,
    wifiPage: MutableState<MemoWifiPage>,
    wifiPanelKey: MutableIntState,
    wifiFromPairing: MutableState<Boolean>,
    setupZoneDraft: MutableState<String>,
): () -> Unit = 
{
    setupBack(step, wifiPage, wifiPanelKey, wifiFromPairing, setupZoneDraft)
}
