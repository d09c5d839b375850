package com.jallador.core

import kotlinx.serialization.Serializable

/** A recent item on the dashboard. */
@Serializable
data class DashboardRecent(val id: String)
