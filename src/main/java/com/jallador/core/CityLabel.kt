/*
 * Renders a location as one text line: name, region and country, separated by commas.
 */
package com.jallador.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CityLabel(city: WeatherLocation) {
    Text("${city.name}, ${city.region}, ${city.country}")
}
