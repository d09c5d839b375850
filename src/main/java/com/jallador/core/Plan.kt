package com.jallador.core

/** Limits of a subscription tier: storage bytes, frames and video seconds. */
data class Plan(val bytes: Long, val frames: Int, val videoSeconds: Int)
