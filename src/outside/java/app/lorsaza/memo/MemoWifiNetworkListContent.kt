/*
 * Draws the Wi-Fi picker as a vertically scrolling column with one tappable row per (name,
 * security) pair in networks. On each tap, the row either sends the user to the system settings
 * through memoWifiSystem or passes every form state holder to memoWifiForm. The class owns none of
 * its state: the caller supplies the holders, and invoke reads page, networks, connected, ssid and
 * name on every composition. When page is PASSWORD, formFields is drawn inline under the row whose
 * name equals name.value. On the large-setup NETWORKS page, the list gets a bounded height, a
 * tinted rounded box, per-row bottom lines and a hand-drawn scrollbar.
 */
package app.lorsaza.memo

import android.net.Network
import android.net.wifi.WifiManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MemoWifiNetworkListContent(
  private val largeSetup: Boolean,
  private val page: MutableState<MemoWifiPage>,
  private val networks: MutableState<List<Pair<String, String>>>,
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
  private val protected: MutableState<Boolean>,
  private val visible: MutableState<Boolean>,
  private val password: MutableState<String>,
  private val formFields: @Composable () -> Unit,
) {
  @Composable
  operator fun invoke(boxScope: BoxWithConstraintsScope) {
    // Narrow screens and large font scales put the connected badge under the network name.
    val runAlternative = boxScope.maxWidth < 285.dp || LocalDensity.current.fontScale >= 1.5f
    val scrollState = rememberScrollState()
    // Styled scroll mode is used only when largeSetup is set and the NETWORKS page is showing;
    // every other case keeps plain dividers and no scrollbar.
    val keepScrollable = largeSetup && page.value == MemoWifiPage.NETWORKS
    // More than three networks in scrollable mode fixes the height at 180dp, so the box does not
    // shrink to its content. Otherwise the height is only capped: 180dp in scrollable mode, 420dp
    // on the PASSWORD page to leave room for the inline form, and 256dp elsewhere. For example,
    // five networks give a fixed 180dp box, and two networks give at most 180dp.
    val listHeight = if (keepScrollable && networks.value.size > 3) Modifier.height(180.dp) else Modifier.heightIn(max = (if (keepScrollable) 180 else if (page.value == MemoWifiPage.PASSWORD) 420 else 256).dp)
    val list = Modifier.fillMaxWidth().then(listHeight)
    val list2 = if (keepScrollable)
        list.clip(RoundedCornerShape(16.dp)).background(Color(0xFFF3F7FA))
      else
        list
    // drawWithContent comes before verticalScroll in the chain, so size here is the visible
    // viewport, not the full content height. The 12dp end padding for more than three networks
    // keeps row content clear of the 7dp bar.
    Column(
      modifier = list2
        .drawWithContent {
          // Content is drawn first so the track and thumb paint over the rows.
          drawContent()
          // Scroll indicator drawn along the right edge of the list.
          if (keepScrollable && scrollState.maxValue > 0) {
            val barWidth = 7.dp.toPx()
            // The thumb gets the viewport's share of the total content height. With a 180px
            // viewport and maxValue 360, the thumb is 180*180/540 = 60px, then clamped to at least
            // 28dp and at most the viewport.
            val thumbHeight = (size.height * size.height / (size.height + scrollState.maxValue))
              .coerceAtLeast(28.dp.toPx())
              .coerceAtMost(size.height)
            // The scroll fraction maps onto the free track. At value 0 the thumb is at the top,
            // and at maxValue it reaches height minus thumbHeight. The maxValue > 0 check above
            // prevents a division by zero.
            val thumbTop = (size.height - thumbHeight) * scrollState.value / scrollState.maxValue
            drawRoundRect(Color(0xFFE3EBF2), Offset(size.width - barWidth, 0f), Size(barWidth, size.height), CornerRadius(barWidth / 2))
            drawRoundRect(Color(0xFF8AA2B7), Offset(size.width - barWidth, thumbTop), Size(barWidth, thumbHeight), CornerRadius(barWidth / 2))
          }
        }
        .verticalScroll(scrollState)
        .padding(end = if (keepScrollable && networks.value.size > 3) 12.dp else 0.dp),
    ) {
      // security is tested only by substring, so a single string may match several schemes.
      networks.value.forEachIndexed { index, (networkName, security) ->
        val sameNetwork = connected.value && networkName == ssid.value
        // getOrPut keys focus requesters by network name, so each name keeps the same requester
        // across recompositions, and duplicate names share one.
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (largeSetup) 60.dp else 56.dp)
            .then(
              if (keepScrollable && index != networks.value.lastIndex)
                Modifier.drawBehind {
                  // The line sits half a dp above the row bottom. It is skipped for the last row,
                  // and outside scrollable mode HorizontalDivider is used instead.
                  drawLine(
                    Color(0xFFE3EBF1),
                    Offset(0f, size.height - 0.5.dp.toPx()),
                    Offset(size.width, size.height - 0.5.dp.toPx()),
                    1.dp.toPx(),
                  )
                }
              else
                Modifier,
            )
            .focusRequester(rowFocus.getOrPut(networkName) { FocusRequester() })
            .clickable(role = Role.Button) {
              // Networks using EAP, WEP, SAE or OWE without PSK are joined through the system settings.
              if (!security.contains("PSK") && listOf("EAP", "WEP", "SAE", "OWE").any { security.contains(it) }) {
                // A security string that contains PSK alongside SAE still goes to the in-app form.
                memoWifiSystem(activity)
              } else {
                // The last argument is true only when PSK is present; open networks pass false.
                memoWifiForm(page, generation, previousNetwork, requestedNetworkId, wifi, createdNetwork, launchNetwork, manual, name, protected, visible, password, networkName, security.contains("PSK"))
              }
            }
            .padding(horizontal = 3.dp, vertical = 5.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Icon(painterResource(R.drawable.memo_proto_wifi), null, Modifier.size(22.dp), Ink)
          Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
          ) {
            Text(
              text = networkName,
              color = Ink,
              fontSize = if (largeSetup) 22.sp else 18.sp,
              fontWeight = FontWeight.SemiBold,
              lineHeight = (if (largeSetup) 30 else 26).sp,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1,
            )
            // Exactly one of the two badge placements renders for the connected row: under the
            // name here, or at the row's end below.
            if (sameNetwork && runAlternative)
              MemoWifiConnectedBadge()
          }
          if (sameNetwork && !runAlternative)
            MemoWifiConnectedBadge()
          // A lock icon marks any known scheme, and open networks get a smaller chevron instead.
          val secured = listOf("PSK", "EAP", "WEP", "SAE", "OWE").any { security.contains(it) }
          Icon(
            painterResource(if (secured) R.drawable.memo_proto_lock else R.drawable.memo_proto_chevron),
            null,
            Modifier.size(if (secured) 19.dp else 14.dp),
            SecondaryInk,
          )
        }
        // The inline form appears under at most one row, the one whose name equals name.value.
        if (page.value == MemoWifiPage.PASSWORD && name.value == networkName) {
          Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
          ) {
            formFields()
          }
        }
        // Dividers go between rows only, never after the last one.
        if (index != networks.value.lastIndex && !keepScrollable)
          HorizontalDivider(color = Color(0xFFEDF2F6))
      }
    }
  }
}
