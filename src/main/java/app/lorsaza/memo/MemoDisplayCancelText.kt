package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * English and Chinese labels, chosen through tr with this locale.
 */
@Composable fun RowScope.MemoDisplayCancelText(locale: String){Text(tr("Cancel","取消",locale))}
