/*
 * Serializable display configuration; the weather city is optional and orientation defaults to
 * landscape.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class DisplaySettings(
    val name: String,
    val location: String,
    val timeZone: String,
    val weatherCity: WeatherCity? = null,
    val orientation: String = "landscape",
)
