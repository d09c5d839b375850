/*
 * Label for the button that opens Wi-Fi settings, drawn at 22sp in large setups and 18sp
 * otherwise.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.MemoWifiSettingsLabel(largeSetup: Boolean) { Text(tr("Open Wi-Fi settings", "打开 Wi-Fi 设置"), fontSize = if (largeSetup) 22.sp else 18.sp) }
