package app.lorsaza.memo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Lazy item that just renders the given content. */
@Composable
internal fun LazyItemScope.PhoneBoardLazyItem(content: @Composable () -> Unit) = content()
