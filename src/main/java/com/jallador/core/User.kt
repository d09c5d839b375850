package com.jallador.core

import kotlinx.serialization.Serializable

/** The signed-in account. */
@Serializable
data class User(val id: String)
