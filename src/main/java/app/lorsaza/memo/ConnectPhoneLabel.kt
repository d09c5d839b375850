/*
 * Shows the phone-connection text inside a Row, passing both wordings and the locale to label.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConnectPhoneLabel(locale: String) {
    Text(tr("Connect a phone", "连接手机", locale))
}
