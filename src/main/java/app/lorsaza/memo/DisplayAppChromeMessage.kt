/*
 * Shows a message as padded, centered text in a polite live region, so accessibility services
 * announce changes to it without cutting off speech already in progress.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun chromeMessage(message: String, style: TextStyle) {
    // The color is passed by position from ink, and the caller's style supplies the other text
    // attributes. The explicit weight and alignment take precedence over that style.
    Text(
        message,
        Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        Ink,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center,
        style = style
    )
}
