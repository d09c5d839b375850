/*
 * Draws the header of the available-networks list: a title, plus a refresh button that appears
 * only once `granted` is true. Pressing the button calls requestScan, passing along all the shared
 * state holders it was given. The button reads scanInFlight and cooldownUntil to decide whether it
 * can be pressed.
 */
package app.lorsaza.memo

import android.net.wifi.WifiManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle

/**
 * Compact applies below 440dp width or at font scale 1.5 or more, and limits the FlowRow to one
 * item per row, so the button drops under the title. For example, 400dp at scale 1.0 and 600dp at
 * scale 1.6 both stack. Refresh is enabled only while no scan is in flight and cooldownUntil is
 * exactly 0. The click lambda is remembered keyed on lifecycle, activity and wifi only, so the
 * other holders it passes are those from when it was built.
 */
@Composable
private fun BoxWithConstraintsScope.MemoWifiBoxContent(largeSetup: Boolean, lifecycle: Lifecycle, activity: MainActivity, wifi: WifiManager, granted: MutableState<Boolean>, scanInFlight: MutableState<Boolean>, cooldownUntil: MutableLongState, mounted: MutableState<Boolean>, page: MutableState<MemoWifiPage>, hasWifi: Boolean, permissionDenied: MutableState<Boolean>, networks: MutableState<List<Pair<String, String>>>, discovery: MutableState<MemoWifiDiscoveryState>, discoveryListening: MutableState<Boolean>, scanId: MutableLongState) { val compact = maxWidth < 440.dp || LocalDensity.current.fontScale >= 1.5f; FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalArrangement = Arrangement.spacedBy(6.dp), maxItemsInEachRow = if (compact) 1 else 2) { Text(tr("Available networks", "可用网络"), modifier = Modifier.align(Alignment.CenterVertically), color = ink, fontSize = if (largeSetup) 22.sp else 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = if (largeSetup) 30.sp else 28.sp); if (granted.value) { val enabled = !scanInFlight.value && cooldownUntil.longValue == 0L; val onRefresh = remember(lifecycle, activity, wifi) { { requestScan(wifi, lifecycle, mounted, page, hasWifi, activity, granted, permissionDenied, scanInFlight, networks, discovery, discoveryListening, cooldownUntil, scanId) } }; MemoTabletSecondaryButton(tr("Refresh networks", "刷新网络"), R.drawable.memo_proto_retry, enabled = enabled, onClick = onRefresh) } } }
