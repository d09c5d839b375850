/*
 * Shows a temperature, preceded by an optional weather glyph whose screen-reader label is the
 * pair's second element; nothing appears while the temperature is null.
 */
package app.lorsaza.memo

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
internal fun WeatherLine(temperature: String?, weatherIcon: Pair<String, String>?) {
    if (temperature != null) {
        // A null icon pair drops only the glyph, and the temperature text still shows.
        weatherIcon?.let { (icon, contentDescription) ->
            Text(icon, Modifier.semantics { this.contentDescription = contentDescription })
        }
        Text(temperature, color = Ink)
    }
}
