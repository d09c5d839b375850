package com.jallador.core

import kotlinx.serialization.Serializable

/** An upload as the server lists it. */
@Serializable
data class Upload(val id: String)
