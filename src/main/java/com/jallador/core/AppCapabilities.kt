/*
 * Bundles boolean feature flags with a payment environment string, as one kotlinx.serialization
 * data class.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * The two nullable Play flags default to null, so serialized input may omit them.
 */
@Serializable
data class AppCapabilities(
    val email: Boolean,
    val googlePlayBilling: Boolean? = null,
    val googlePlayReview: Boolean? = null,
    val apple: Boolean,
    val google: Boolean,
    val weather: Boolean,
    val payments: Boolean,
    val uploads: Boolean,
    val backup: Boolean,
    val paymentEnvironment: String,
)
