/*
 * Holds one reachability snapshot of the default network.
 */
package app.lorsaza.memo

import android.net.Network

data class DisplayLink(
    val network: Network?,
    val validated: Boolean,
    val captive: Boolean,
    val present: Boolean = network != null,
) {
    /**
     * A captive portal blocks probing even when a network is present.
     */
    val canProbe: Boolean
        get() = present && !captive
}
