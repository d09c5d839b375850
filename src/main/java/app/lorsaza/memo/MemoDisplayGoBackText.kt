package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * English and Chinese labels, chosen through tr with this locale.
 */
@Composable fun RowScope.MemoDisplayGoBackText(locale: String){Text(tr("Go back","返回",locale))}
