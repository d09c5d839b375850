/*
 * Holds one city's identifier, place names and coordinates; kotlinx.serialization generates its
 * serializer.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class WeatherCity(
    val id: String,
    val name: String,
    val region: String,
    val country: String,
    val latitude: Double,
    val longitude: Double
)
