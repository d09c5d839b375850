package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * English and Chinese labels, chosen through tr with this locale.
 */
@Composable fun RowScope.MemoDisplayDoneText(locale: String){Text(tr("Done", "完成", locale))}
