/*
 * Holds a partial settings update as a kotlinx.serialization data class. Every property is
 * nullable and defaults to null, so decoding fills only the keys that a payload contains.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding an empty JSON object gives a patch with all
 * twenty-two fields null.
 */
@Serializable
data class SettingsPatch(
    val name: String? = null,
    val photoSeconds: Long? = null,
    val fit: String? = null,
    val background: String? = null,
    val muted: Boolean? = null,
    val shuffle: Boolean? = null,
    val timezone: String? = null,
    val sleepStart: String? = null,
    val sleepEnd: String? = null,
    val sleepEnabled: Boolean? = null,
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
    val expectedSettingsRevision: Long? = null,
    val requestId: String? = null,
)
