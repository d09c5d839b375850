/*
 * Provides a row-scoped text label, "Previous page", passing English and Chinese wording to tr.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val previousPageLabel: @Composable RowScope.() -> Unit = { Text(tr("Previous page", "上一页")) }
