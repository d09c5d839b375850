package com.jallador.core

import kotlinx.serialization.Serializable

/** The subscription tier a space is entitled to; plan(tier) gives its limits. */
@Serializable
data class Entitlement(val tier: String)
