/*
 * Shows a list of Wi-Fi networks only when at least one is present. It measures the available
 * width with BoxWithConstraints and passes every piece of setup state, unchanged, to
 * MemoWifiNetworkListContent. The class keeps no state of its own, since the caller owns all the
 * mutable states, so any change made inside the content is seen by the rest of the setup flow.
 */
package app.lorsaza.memo

import android.net.Network
import android.net.wifi.WifiManager
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

private class MemoWifiNetworkList(
    private val networks: MutableState<List<Pair<String, String>>>,
    private val largeSetup: Boolean,
    private val page: MutableState<MemoWifiPage>,
    private val rowFocus: MutableMap<String, FocusRequester>,
    private val wifi: WifiManager,
    private val activity: MainActivity,
    private val connected: MutableState<Boolean>,
    private val ssid: MutableState<String>,
    private val generation: MutableLongState,
    private val previousNetwork: MutableIntState,
    private val requestedNetworkId: MutableIntState,
    private val createdNetwork: MutableState<Boolean>,
    private val launchNetwork: MutableState<Network?>,
    private val manual: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val isProtected: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val formFields: @Composable () -> Unit
) {
    /**
     * The invoke operator lets callers render an instance by calling it like a composable
     * function, as instance().
     */
    @Composable
    operator fun invoke() {
        // Reading networks.value here subscribes this composable, so the list appears or
        // disappears as the state changes.
        val items = networks.value
        // An empty list emits nothing at all, not even the box.
        if (items.isNotEmpty()) {
            // fillMaxWidth makes the constraints report the parent's full width to the content.
            BoxWithConstraints(
                Modifier.fillMaxWidth()
            ) {
                MemoWifiNetworkListContent(
                    largeSetup = largeSetup,
                    page = page,
                    networks = networks,
                    rowFocus = rowFocus,
                    wifi = wifi,
                    activity = activity,
                    connected = connected,
                    ssid = ssid,
                    generation = generation,
                    previousNetwork = previousNetwork,
                    requestedNetworkId = requestedNetworkId,
                    createdNetwork = createdNetwork,
                    launchNetwork = launchNetwork,
                    manual = manual,
                    name = name,
                    protected = isProtected,
                    visible = visible,
                    password = password,
                    formFields = formFields
                )(this)
            }
        }
    }
}
