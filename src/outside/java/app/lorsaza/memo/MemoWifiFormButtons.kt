/*
 * Lays out the add and show-networks buttons of the network form inside a flow row, and wires each
 * one to an action that reads and writes the caller's shared state holders. Each holder is rebound
 * to a local and passed on as the holder object, not its current value, so a click sees and
 * changes the live state. The add button stays disabled while an earlier add is still pending.
 * Both buttons use a minimum height chosen by largeSetup.
 */
package app.lorsaza.memo

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The two buttons of the network form.
@Composable
internal fun FlowRowScope.MemoWifiFormButtons(
    valid: Boolean,
    largeSetup: Boolean,
    connectivity: ConnectivityManager,
    wifi: WifiManager,
    activity: MainActivity,
    add: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingAddGenerationDelegate: MutableState<Long?>,
    pageDelegate: MutableState<MemoWifiPage>,
    nameDelegate: MutableState<String>,
    generationDelegate: MutableLongState,
    launchNetworkDelegate: MutableState<Network?>,
    visibleDelegate: MutableState<Boolean>,
    previousNetworkDelegate: MutableIntState,
    requestedNetworkIdDelegate: MutableIntState,
    createdNetworkDelegate: MutableState<Boolean>,
    manualDelegate: MutableState<Boolean>,
    restoreNetworkFocusDelegate: MutableState<String?>,
    untilDelegate: MutableLongState,
    passwordDelegate: MutableState<String>,
    protectedDelegate: MutableState<Boolean>,
) {
    // Binds the holder rather than its value. The action built below can then read
    // pendingAddGeneration.value at click time, and reading .value in the enabled check makes this
    // composable recompose when that holder changes.
    val pendingAddGeneration =
        run { var v = pendingAddGenerationDelegate; v }
    val page =
        run { var v = pageDelegate; v }
    val name =
        run { var v = nameDelegate; v }
    val generation =
        run { var v = generationDelegate; v }
    val launchNetwork =
        run { var v = launchNetworkDelegate; v }
    val visible =
        run { var v = visibleDelegate; v }
    val previousNetwork =
        run { var v = previousNetworkDelegate; v }
    val requestedNetworkId =
        run { var v = requestedNetworkIdDelegate; v }
    val createdNetwork =
        run { var v = createdNetworkDelegate; v }
    val manual =
        run { var v = manualDelegate; v }
    val restoreNetworkFocus =
        run { var v = restoreNetworkFocusDelegate; v }
    val until =
        run { var v = untilDelegate; v }
    val password =
        run { var v = passwordDelegate; v }
    // Bound under the name batteryGuide but passed back to AddNetworkAction as protectedDelegate,
    // so both names refer to the same holder.
    val batteryGuide =
        run { var v = protectedDelegate; v }
    // The click action is remembered with only the two services, the activity and the launcher as
    // keys. The state holders are not keys, so the action built on first composition keeps the
    // holders it captured until one of those four changes. The button is enabled only when the
    // form is valid and no add is pending. With valid true and a pending generation of 5 it is
    // disabled, and it is enabled again once that holder returns to null.
    Button(
        onClick = remember(connectivity, wifi, activity, add) {
            AddNetworkAction(
                connectivityManager = connectivity,
                addNetwork = add,
                wifiManager = wifi,
                pageDelegate = page,
                pendingAddGenerationDelegate = pendingAddGeneration,
                nameDelegate = name,
                generationDelegate = generation,
                launchNetworkDelegate = launchNetwork,
                visibleDelegate = visible,
                previousNetworkDelegate = previousNetwork,
                requestedNetworkIdDelegate = requestedNetworkId,
                createdNetworkDelegate = createdNetwork,
                manualDelegate = manual,
                restoreNetworkFocusDelegate = restoreNetworkFocus,
                untilDelegate = until,
                passwordDelegate = password,
                activity = activity,
                protectedDelegate = batteryGuide,
            )
        },
        enabled = valid && pendingAddGeneration.value == null,
        modifier = Modifier.heightIn(min = if (largeSetup) 60.dp else 56.dp),
        content = AddButtonContent(largeSetup),
    )
    // This action is remembered with wifi as its only key. It needs none of connectivity,
    // activity, the launcher, the pending generation or the protected holder.
    TextButton(
        onClick = remember(wifi) {
            {
                // The arguments are positional, so their order must match the parameter list of
                // showNetworks. Swapping two holders of the same type, such as name and password,
                // would still compile.
                showNetworks(
                    page,
                    generation,
                    previousNetwork,
                    requestedNetworkId,
                    wifi,
                    createdNetwork,
                    launchNetwork,
                    manual,
                    name,
                    restoreNetworkFocus,
                    until,
                    password,
                    visible,
                )
            }
        },
        modifier = Modifier.heightIn(min = if (largeSetup) 60.dp else 56.dp),
        content = ShowNetworksButtonContent(largeSetup),
    )
}
