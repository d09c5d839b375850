/*
 * Renders the Wi-Fi form's Connect button, which on click forwards all the form and connection
 * states to connect. Whether the button is enabled is recomputed from name, isProtected and
 * password on every recomposition, so it follows the user's typing without holding any state of
 * its own.
 */
package app.lorsaza.memo

import android.content.Intent
import android.net.wifi.WifiManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * States are passed as MutableState objects rather than values, so connect can read and write them
 * directly. connect receives activity after password, which is not the order of these parameters.
 */
@Composable
private fun MemoWifiConnectButton(
    add: ManagedActivityResultLauncher<Intent, ActivityResult>,
    activity: MainActivity,
    wifi: WifiManager,
    name: MutableState<String>,
    joining: MutableState<String>,
    manual: MutableState<Boolean>,
    isProtected: MutableState<Boolean>,
    password: MutableState<String>,
    previousNetwork: MutableIntState,
    requestedNetworkId: MutableIntState,
    issue: MutableState<Boolean>,
    until: MutableLongState,
    openForm: MutableState<Boolean>,
    visible: MutableState<Boolean>,
) {
    // The name limit counts UTF-8 bytes, not characters: eleven Chinese characters at three bytes
    // each make 33 bytes and disable the button, while 32 ASCII letters pass. The password range
    // counts characters.
    TextButton(
        onClick = {
            connect(
                add,
                wifi,
                name,
                joining,
                manual,
                isProtected,
                password,
                activity,
                previousNetwork,
                requestedNetworkId,
                issue,
                until,
                openForm,
                visible
            )
        },
        // SSID must fit in 32 bytes; a protected network needs an 8 to 63 character passphrase
        enabled = name.value.isNotBlank() &&
            name.value.trim().toByteArray(Charsets.UTF_8).size <= 32 &&
            (!isProtected.value || password.value.length in 8..63)
    ) { Text(tr("Connect", "连接")) }
}
