package com.jallador.core

import kotlinx.serialization.Serializable

/** A city the weather is shown for. */
@Serializable
data class WeatherLocation(
    val name: String,
    val region: String,
    val country: String,
)
