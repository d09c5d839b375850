/*
 * Carries a frame's slideshow, sleep and weather settings as one serializable value; the nine
 * leading fields must always be supplied, while each later field is nullable and defaults to null.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Because the nullable fields have defaults, input that lacks them still decodes, with those
 * fields left null.
 */
@Serializable
public data class FrameSettings(
    val photoSeconds: Long,
    val fit: String,
    val background: String,
    val muted: Boolean,
    val shuffle: Boolean,
    val timezone: String,
    val sleepStart: String,
    val sleepEnd: String,
    val sleepEnabled: Boolean,
    val volume: Double? = null,
    val brightness: Double? = null,
    val orientation: String? = null,
    val showCaptions: Boolean? = null,
    val newMemoriesFirst: Boolean? = null,
    val clockMode: String? = null,
    val timeFormat: String? = null,
    val weatherEnabled: Boolean? = null,
    val temperatureUnit: String? = null,
    val weatherCity: WeatherLocation? = null,
)
