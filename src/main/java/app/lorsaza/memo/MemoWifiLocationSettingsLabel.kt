/*
 * Label for the button that opens location settings, drawn at 22sp for large setups and 18sp
 * otherwise.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.MemoWifiLocationSettingsLabel(largeSetup: Boolean) { Text(tr("Open location settings", "打开定位设置"), fontSize = if (largeSetup) 22.sp else 18.sp) }
