/*
 * Turns forecast fields into display values and lays them out in Compose. Symbol codes become a
 * condition, timestamps are checked against a six-hour window, and Celsius readings become rounded
 * labels. The indicator and capsule show a condition's icon beside text. The frame measures an
 * optional header first, below the top insets, and passes the height it takes to full-screen
 * content so that content can start beneath it.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlin.math.abs

val neutralWeather = Color(0xFF688297)
val nightWeather = Color(0xFF5E73BA)
val snowWeather = Color(0xFF3598BA)
/**
 * Matches precipitation base codes: an optional intensity prefix, one precipitation kind, optional
 * "showers", then optional "andthunder"; "heavyrainshowersandthunder" and "lightssleet" match,
 * "thunder" alone does not.
 */
private val precipCode = Regex("(?:light[s]?|heavy)?(?:rain|drizzle|snow|sleet)(?:showers)?(?:andthunder)?")

/** Maps a weather symbol code such as `partlycloudy_night` to a condition. */
fun memoWeatherCondition(symbolCode: String?): MemoWeatherCondition {
    if (symbolCode == null) return MemoWeatherCondition.Unavailable
    // The text after the first underscore is the time-of-day tag; a code without an underscore
    // gets an empty tag and counts as day, while any unknown tag makes the whole code unavailable.
    val tag = symbolCode.substringAfter('_', "")
    if (tag.isNotEmpty() && tag != "day" && tag != "night" && tag != "polartwilight") {
        return MemoWeatherCondition.Unavailable
    }
    val night = tag == "night" || tag == "polartwilight"
    // For example "rainshowers_night" gives base "rainshowers", which matches the regex and,
    // having no thunder, sleet or snow, becomes Rain; night only matters for the clear and partly
    // cloudy bases.
    val base = symbolCode.substringBefore('_', symbolCode)
    return when {
        precipCode.matches(base) -> when {
            // Order decides overlaps: "sleetandthunder" is Thunder, and sleet is tested before
            // snow.
            base.endsWith("andthunder") -> MemoWeatherCondition.Thunder
            base.contains("sleet") -> MemoWeatherCondition.Sleet
            base.contains("snow") -> MemoWeatherCondition.Snow
            else -> MemoWeatherCondition.Rain
        }
        base == "cloudy" -> MemoWeatherCondition.Cloudy
        base == "fog" -> MemoWeatherCondition.Fog
        base == "fair" || base == "partlycloudy" ->
            if (night) MemoWeatherCondition.PartlyCloudyNight else MemoWeatherCondition.PartlyCloudy
        base == "clearsky" -> if (night) MemoWeatherCondition.ClearNight else MemoWeatherCondition.Sunny
        else -> MemoWeatherCondition.Unavailable
    }
}

/** True when [updatedAt] lies within three hours of [now]. */
fun memoWeatherFresh(updatedAt: String?, now: Long): Boolean {
    // A missing or unparseable ISO-8601 instant counts as stale.
    val updated = updatedAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return false
    // Both bounds are exclusive, so an update exactly three hours off is stale, and updates up to
    // three hours in the future still count as fresh.
    return updated.isAfter(Instant.ofEpochMilli(now).minusSeconds(3 * 3600)) &&
        updated.isBefore(Instant.ofEpochMilli(now).plusSeconds(3 * 3600))
}

fun memoWeatherTemperature(tempC: Double?, fahrenheit: Boolean): String? {
    // The first check drops NaN and infinities, since abs of NaN fails the comparison; the second
    // drops Fahrenheit results that overflowed to infinity.
    val temperature = tempC?.takeIf { abs(it) <= Double.MAX_VALUE }?.let {
        if (fahrenheit) it * 1.8 + 32 else it
    }?.takeIf { abs(it) <= Double.MAX_VALUE } ?: return null
    // Math.rint rounds half to even: 21.5 and 22.5 both give "22°C", and -0.4 gives "0°C"; 20 °C
    // with fahrenheit gives 68.0, shown as "68°F".
    return "${Math.rint(temperature).toInt()}°${if (fahrenheit) "F" else "C"}"
}

@Composable
fun MemoWeatherIndicator(condition: MemoWeatherCondition, text: String?, iconSize: Dp = 24.dp) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // When text is shown with an unavailable condition, the icon is described with a generic
        // weather label instead of the condition's own label.
        val description = if (condition == MemoWeatherCondition.Unavailable && text != null) {
            tr("Weather", "天气")
        } else {
            tr(condition.label, condition.chinese)
        }
        Icon(
            painterResource(condition.icon), description, Modifier.size(iconSize),
            tint = condition.tint,
        )
        if (text != null) Text(text, color = Ink, fontWeight = FontWeight.SemiBold)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MemoWeatherCapsule(clock: String?, condition: MemoWeatherCondition?, temperature: String?, fontSize: Float) {
    Surface(
        shape = CircleShape, color = Paper, shadowElevation = 5.dp,
    ) {
        // Items wrap onto further centered lines when the capsule is too narrow.
        FlowRow(
            Modifier.padding(horizontal = 15.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) { MemoWeatherCapsuleContent(clock, fontSize, condition, temperature) }
    }
}

@Composable
fun MemoWeatherFrame(
    modifier: Modifier,
    wide: Boolean,
    topOffset: Dp,
    header: (@Composable () -> Unit)?,
    content: @Composable BoxScope.(forecastSafeTop: Dp, headerTop: Dp) -> Unit,
) {
    val safeDrawing = WindowInsets.safeDrawing
    val cutout = WindowInsets.displayCutout
    // The measure policy is rebuilt only when a captured input changes; new header or content
    // lambda instances also rebuild it.
    val layout: SubcomposeMeasureScope.(Constraints) -> MeasureResult =
        remember(wide, safeDrawing, cutout, topOffset, header, content) {
            { constraints ->
                val frameWidth = constraints.maxWidth
                val frameHeight = constraints.maxHeight
                // Horizontal room kept free on each side of the header, capped at a third of the width.
                val side = (maxOf(safeDrawing.getLeft(this, layoutDirection), safeDrawing.getRight(this, layoutDirection)) +
                    (if (wide) 96.dp else 14.dp).roundToPx()).coerceAtMost(frameWidth / 3)
                // The larger value wins, so the header sits lower of just under the cutout or the
                // safe top shifted by topOffset less 15 dp.
                val headerTop = maxOf(
                    cutout.getTop(this) + 2.dp.roundToPx(),
                    safeDrawing.getTop(this) + topOffset.roundToPx() - 15.dp.roundToPx(),
                )
                val headerPlaceable = header?.let {
                    // Width and height limits are clamped at zero because Constraints rejects
                    // negative sizes.
                    subcompose(MemoWeatherLayer.Header, it).single().measure(
                        Constraints(maxWidth = maxOf(frameWidth - side * 2, 0), maxHeight = maxOf(frameHeight - headerTop, 0)),
                    )
                }
                // forecastTop is the header's bottom edge plus a 12 dp gap; with no header it is
                // zero.
                val forecastTop = headerPlaceable?.let { (headerTop + it.height).toDp() + 12.dp }
                    ?: 0.dp
                val reading = subcompose(MemoWeatherLayer.Reading) {
                    // forecastTop becomes forecastSafeTop and headerTop is passed on in dp as
                    // headerTop.
                    Box(Modifier.fillMaxSize()) { content(forecastTop, headerTop.toDp()) }
                }.single().measure(Constraints.fixed(frameWidth, frameHeight))
                layout(frameWidth, frameHeight) {
                    // The reading is placed first so the header draws over it, centered
                    // horizontally.
                    reading.place(0, 0)
                    headerPlaceable?.place((frameWidth - headerPlaceable.width) / 2, headerTop)
                }
            }
        }
    SubcomposeLayout(modifier, layout)
}

// Each item is centred on its line, as the capsule's row reads.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.MemoWeatherCapsuleContent(clock: String?, fontSize: Float, condition: MemoWeatherCondition?, temperature: String?) {
    if (clock != null) Text(clock, Modifier.align(Alignment.CenterVertically), color = Ink, fontSize = fontSize.sp, fontWeight = FontWeight.SemiBold)
    if (condition != null) Box(Modifier.align(Alignment.CenterVertically)) { MemoWeatherIndicator(condition, temperature) }
}
