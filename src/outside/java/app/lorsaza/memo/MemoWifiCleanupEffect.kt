/*
 * Tears down a Wi-Fi attempt when its Compose effect leaves composition. It marks the screen
 * unmounted, cleans up the attempt, wipes the password and switches to the network list.
 */
package app.lorsaza.memo

import android.net.Network
import android.net.wifi.WifiManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class MemoWifiCleanupEffect(
    private val mounted: MutableState<Boolean>,
    private val page: MutableState<MemoWifiPage>,
    private val generation: MutableLongState,
    private val previousNetwork: MutableIntState,
    private val requestedNetworkId: MutableIntState,
    private val wifi: WifiManager,
    private val createdNetwork: MutableState<Boolean>,
    private val launchNetwork: MutableState<Network?>,
    private val password: MutableState<String>,
    private val currentPage: State<(MemoWifiPage) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // mounted is cleared first, so anything reading it during the later steps already sees
        // false.
        mounted.value = false
        // restorePrevious is true only when the page was JOINING. It is read here, before the page
        // callback below runs.
        cleanAttempt(
            generation = generation,
            previous = previousNetwork,
            requested = requestedNetworkId,
            wifi = wifi,
            created = createdNetwork,
            launch = launchNetwork,
            restorePrevious = page.value == MemoWifiPage.JOINING,
        )
        password.value = ""
        // currentPage is a State holding a function, so dispose calls the latest callback rather
        // than one captured when the effect was created.
        currentPage.value(MemoWifiPage.NETWORKS)
    }
}
