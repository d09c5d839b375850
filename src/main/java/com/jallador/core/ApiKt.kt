@file:JvmName("ApiKt")

package com.jallador.core

import java.security.MessageDigest

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * With duplicate keys, the last pair wins, as mapOf keeps the later value.
 */
fun objectOf(vararg pairs: Pair<String, JsonElement>): JsonObject = JsonObject(mapOf(*pairs))

fun String.j(): JsonPrimitive = JsonPrimitive(this)

fun Boolean.j(): JsonPrimitive = JsonPrimitive(this)

fun Number.j(): JsonPrimitive = JsonPrimitive(this)

fun List<String>.j(): JsonArray = JsonArray(map { it.j() })

/**
 * Lowercase hex, two digits per byte, so 32 digest bytes give 64 characters.
 */
fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
