/*
 * Builds the row content for the add-network button: an 18dp brand-blue plus icon, a 6dp gap, then
 * semibold text.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.MemoWifiAddNetworkLabel(largeSetup: Boolean) {
    // The icon has no content description, so accessibility services read only the text beside it.
    Icon(
        painterResource(R.drawable.memo_proto_add),
        null,
        Modifier.size(18.dp),
        tint = brandBlue,
    )
    Spacer(Modifier.width(6.dp))
    // The text grows to 22sp in large setups, while the icon stays 18dp either way.
    Text(
        tr("Add a network", "手动添加网络"),
        fontSize = if (largeSetup) 22.sp else 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
