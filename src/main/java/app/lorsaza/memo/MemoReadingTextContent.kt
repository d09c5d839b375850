/*
 * Shows the current page's text at full width, reading the page list and index through shared
 * references when it composes.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import kotlin.jvm.internal.Ref

internal class MemoReadingTextContent(
    private val pages: Ref.ObjectRef<List<String>>,
    private val page: Ref.IntRef,
    private val style: TextStyle
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Trailing newlines and carriage returns are trimmed so they add no empty lines; page must
        // be a valid index into pages or the lookup throws.
        Text(
            text = pages.element[page.element].trimEnd(*charArrayOf('\n', '\r')),
            modifier = Modifier.fillMaxWidth(),
            style = style
        )
    }
}
