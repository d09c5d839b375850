/*
 * Reports whether the device's default network can reach the internet, as a one-off snapshot or as
 * a stream of changes. Both paths build a DisplayLink through link, so they agree. The stream
 * sends the current state first, then one value per callback, and drops repeats.
 */
package app.lorsaza.memo

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class DisplayConnectivity(context: Context) {

    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val localFixture = false

    fun current(): DisplayLink {
        val active = manager?.activeNetwork
        val capabilities = active?.let { manager?.getNetworkCapabilities(it) }
        return link(active, capabilities)
    }

    private fun link(
        network: Network?,
        capabilities: NetworkCapabilities?,
    ): DisplayLink {
        // A captive portal overrides validation, so a captive network reporting VALIDATED still
        // yields validated = false.
        val captive = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true
        val validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        // With a local fixture, any internet-capable link counts as validated.
        val fixture = localFixture &&
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        // Null capabilities, as when there is no active network, give present, validated and
        // captive all false.
        return DisplayLink(
            network = network,
            validated = !captive && (validated || fixture),
            captive = captive,
            present = network != null &&
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
        )
    }

    fun changes(): Flow<DisplayLink> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = publish()

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                // The fresh capabilities are used directly for the active network, since
                // re-querying might return stale ones; other networks trigger a full re-read.
                if (manager?.activeNetwork == network) {
                    trySend(link(network, capabilities))
                    return
                }
                publish()
            }

            override fun onLost(network: Network) {
                // If the lost network is still reported as active, an empty link is sent, and
                // present defaults to false.
                trySend(current().let { current ->
                    if (current.network == network) {
                        DisplayLink(network = null, validated = false, captive = false)
                    } else {
                        current
                    }
                })
            }

            private fun publish() {
                trySend(current())
            }
        }

        // A failed registration is caught, so collectors still get the snapshot; registered stops
        // unregistering an uninstalled callback.
        val registered = runCatching {
            manager?.registerDefaultNetworkCallback(callback)
        }.isSuccess
        // Sent after registering, so collectors get a value even if no callback fires.
        trySend(current())
        awaitClose {
            if (registered) {
                runCatching {
                    manager?.unregisterNetworkCallback(callback)
                }
            }
        }
    }.distinctUntilChanged()
}
