package com.jallador.core

import kotlinx.serialization.Serializable

/** A sign-in: the bearer token, the token that renews it and its account. */
@Serializable
data class Session(
    val accessToken: String,
    val refreshToken: String,
    val user: User,
)
