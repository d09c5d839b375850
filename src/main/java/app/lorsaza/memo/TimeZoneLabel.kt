/*
 * Shows the prompt for choosing a different time zone at 20 sp, with label picking the English or
 * Chinese wording by locale.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.TimeZoneLabel(locale: String) {
    Text(
        tr("Choose another time zone", "选择其他时区", locale),
        fontSize = 20.sp,
    )
}
