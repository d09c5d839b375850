package com.jallador.core

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * The hosted API (BuildConfig.API_BASE_URL, or the jallador.url system property): the signed-in
 * session, the local store and authorized calls. Replies carry {"data": ...} or {"error": {"code",
 * "message"}}.
 */
class Api(context: Context) {
    private val preferences = context.getSharedPreferences("jallador", Context.MODE_PRIVATE)
    val baseUrl: String = System.getProperty("jallador.url", BuildConfig.API_BASE_URL)
    val json = Json { ignoreUnknownKeys = true }
    val http: OkHttpClient = androidHttpClientBuilder(context).build()
    val dao: LocalDao = LocalDatabase.get(context).dao()

    /** Counts sign-in changes to another account, so work begun for an earlier one can tell. */
    val accountGeneration: Long get() = preferences.getLong("generation", 0L)

    var session: Session?
        get() = preferences.getString("session", null)?.let { json.decodeFromString<Session>(it) }
        set(value) {
            val generation = accountGeneration + if (value?.user?.id != session?.user?.id) 1 else 0
            preferences.edit().putString("session", value?.let { json.encodeToString(it) })
                .putLong("generation", generation).commit()
        }

    /**
     * Sends /v1/[path] with the session's token and returns its data. With [expectedUserId], the
     * call is refused unless the session is still that user's, at [expectedGeneration].
     */
    suspend fun raw(
        path: String,
        method: String = "GET",
        body: JsonObject? = null,
        expectedUserId: String? = null,
        expectedGeneration: Long? = null,
    ): JsonElement {
        val identity = session
        if (expectedUserId != null &&
            (identity?.user?.id != expectedUserId || accountGeneration != expectedGeneration)
        ) {
            throw ApiException("session_changed", "The sign-in account changed.", 409)
        }
        val request = Request.Builder().url("$baseUrl/v1/$path")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        identity?.let { request.header("Authorization", "Bearer ${it.accessToken}").header("x-jallador-user", it.user.id) }
        val (code, text) = withContext(Dispatchers.IO) {
            http.newCall(request.build()).execute().use { it.code to it.body!!.string() }
        }
        val reply = json.parseToJsonElement(text).jsonObject
        if (code !in 200..299) {
            val error = reply["error"]?.jsonObject
            throw ApiException(
                error?.get("code")?.jsonPrimitive?.content ?: "http_$code",
                error?.get("message")?.jsonPrimitive?.content ?: "The request failed.",
                code,
            )
        }
        return reply.getValue("data")
    }

    /** Renews the session that sent [token], unless it has since been replaced or signed out. */
    suspend fun refreshUserToken(token: String, userId: String) {
        val current = session?.takeIf { it.accessToken == token && it.user.id == userId } ?: return
        val renewed = json.decodeFromJsonElement<Session>(
            raw("auth/refresh", "POST", objectOf("refreshToken" to current.refreshToken.j())),
        )
        if (session == current) session = renewed
    }

    /** The grant's upload address; a relative one is resolved against [baseUrl]. */
    fun uploadUrl(url: String, transport: String): String = "$baseUrl/".toHttpUrl().resolve(url)!!.toString()
}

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
