package com.jallador.core

import kotlinx.serialization.Serializable

/** A shared space (family) that frames and uploads belong to. */
@Serializable
data class Space(val id: String)
