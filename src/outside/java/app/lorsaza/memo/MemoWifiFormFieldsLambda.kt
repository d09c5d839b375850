/*
 * Draws the Wi-Fi entry form in one composable call. In manual mode it shows an editable network
 * name and the protection chips; otherwise the name appears as fixed bold text. When the network
 * is protected, a password field with a show/hide control follows. Every input is a hoisted state
 * object passed to the constructor, so edits write straight back to the caller's state, and
 * reading any of them makes this form recompose when it changes. The form ends by computing a
 * validity flag and handing it, with all the shared state, to MemoWifiFooter.
 */
package app.lorsaza.memo

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds references to the caller's state holders and system services so the form can be called as
 * instance(). The same MutableState objects are shared with the caller and with MemoWifiFooter, so
 * a write from any of them is seen by all.
 */
@Suppress("ComposableNaming")
internal class MemoWifiFormFieldsLambda(
    private val passwordFocus: FocusRequester,
    private val largeSetup: Boolean,
    private val manual: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val isProtected: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val visible: MutableState<Boolean>,
    private val connectivity: ConnectivityManager,
    private val wifi: WifiManager,
    private val activity: MainActivity,
    private val add: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val pendingAddGeneration: MutableState<Long>,
    private val page: MutableState<MemoWifiPage>,
    private val generation: MutableLongState,
    private val launchNetwork: MutableState<Network?>,
    private val previousNetwork: MutableIntState,
    private val requestedNetworkId: MutableIntState,
    private val createdNetwork: MutableState<Boolean>,
    private val restoreNetworkFocus: MutableState<String?>,
    private val until: MutableLongState,
) {
    @Composable
    operator fun invoke() {
        // manual decides whether the name is typed or fixed. Flipping it swaps the whole name
        // block on the next recomposition.
        if (manual.value) {
            // Reading name.value here subscribes this composition to name changes. The field shows
            // exactly the stored text, untrimmed.
            val writableName = name.value
            val nameLabel = @Composable {
                MemoWifiNameLabel(
                    largeSetup = largeSetup,
                )
            }
            // Each keystroke stores the full new text with no filtering, so the length limits are
            // enforced only by the valid check further down.
            OutlinedTextField(
                value = writableName,
                onValueChange = { value ->
                    name.value = value
                },
                label = nameLabel,
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(
                        focusRequester = passwordFocus,
                    ),
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    fontSize =
                        if (largeSetup) {
                            // largeSetup enlarges the typed text: 22sp on a 30sp line, against
                            // 18sp on a 26sp line.
                            22.sp
                        } else {
                            18.sp
                        },
                    lineHeight =
                        if (largeSetup) {
                            30.sp
                        } else {
                            26.sp
                        },
                ),
            )
            // Chips wrap onto extra lines when the row is too narrow. MemoWifiProtectedChips
            // receives both the protection flag and the password state.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                MemoWifiProtectedChips(
                    isProtected = isProtected,
                    largeSetup = largeSetup,
                    password = password,
                )
            }
        } else {
            // Outside manual mode the name is read-only and slightly larger in the normal layout:
            // 20sp here against 18sp in the editable field.
            Text(
                text = name.value,
                fontSize =
                    if (largeSetup) {
                        22.sp
                    } else {
                        20.sp
                    },
                fontWeight = FontWeight.SemiBold,
                lineHeight =
                    if (largeSetup) {
                        30.sp
                    } else {
                        28.sp
                    },
            )
        }
        // The password block is composed only while isProtected is true. Nothing here clears
        // password when the block disappears, so its text stays in state.
        if (isProtected.value) {
            val writablePassword = password.value
            val passwordLabel = @Composable {
                MemoWifiPasswordLabel(
                    largeSetup = largeSetup,
                )
            }
            // visible chooses between plain text and masked characters. Only the display changes;
            // password.value always holds the real text.
            val visualTransformation =
                if (visible.value) {
                    androidx.compose.ui.text.input.VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                }
            // Each keystroke stores the full password unfiltered, and the text uses the same size
            // rules as the name field.
            OutlinedTextField(
                value = writablePassword,
                onValueChange = { value ->
                    password.value = value
                },
                label = passwordLabel,
                visualTransformation = visualTransformation,
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(
                        focusRequester = passwordFocus,
                    ),
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    fontSize =
                        if (largeSetup) {
                            22.sp
                        } else {
                            18.sp
                        },
                    lineHeight =
                        if (largeSetup) {
                            30.sp
                        } else {
                            26.sp
                        },
                ),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox and the text button both flip visible. Because both read the same
                // state, they always agree.
                Checkbox(
                    checked = visible.value,
                    onCheckedChange = { checked ->
                        visible.value = checked
                    },
                )
                // heightIn keeps the button at least 56dp tall, or 60dp in large setup, whatever
                // its label needs.
                TextButton(
                    onClick = { visible.value = !visible.value },
                    modifier =
                        Modifier.heightIn(
                            min =
                                if (largeSetup) {
                                    60.dp
                                } else {
                                    56.dp
                                },
                        ),
                ) {
                    MemoWifiToggleLabel(
                        largeSetup = largeSetup,
                        visible = visible,
                    )
                }
            }
        }
        // An SSID holds at most 32 bytes; a protected network needs a passphrase of 8 to 63 characters.
        val valid =
            name.value.isNotBlank() &&
                    name.value.trim().encodeToByteArray().size <= 32 &&
                    (!isProtected.value || password.value.length in 8..63)
        // valid is recomputed on every recomposition. For example, the name " Café " trims to
        // "Café", which is 5 UTF-8 bytes because é takes two, so it passes. A 7-character password
        // fails when protected but is ignored when unprotected. The password limit counts
        // characters, not bytes.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The footer gets the computed valid flag plus every shared state and service. Any
            // change it makes to page, manual, password or the network fields reaches this form on
            // the next recomposition.
            MemoWifiFooter(
                valid = valid,
                largeSetup = largeSetup,
                connectivity = connectivity,
                wifi = wifi,
                activity = activity,
                add = add,
                pendingAddGeneration = pendingAddGeneration,
                page = page,
                name = name,
                generation = generation,
                launchNetwork = launchNetwork,
                visible = visible,
                previousNetwork = previousNetwork,
                requestedNetworkId = requestedNetworkId,
                createdNetwork = createdNetwork,
                manual = manual,
                restoreNetworkFocus = restoreNetworkFocus,
                until = until,
                password = password,
                isProtected = isProtected,
            )
        }
    }
}
