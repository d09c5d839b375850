/*
 * A stand-in for the Memo server: an in-memory HTTP server on 127.0.0.1 that answers the app's
 * /v1/memo/... calls from the state it is sent. Successful answers carry {"data": ...}; failures
 * carry {"error": {"code", "message"}} with their status. start() points the app at it through the
 * memo.url system property, and the wake stream's origin through memo.wake.url. Each area's
 * endpoints are in a file of their own beside this one.
 */
package app.lorsaza.memo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

class MemoServer {
    class Failure(val status: Int, val code: String, message: String) : Exception(message)

    class Call(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val body: JsonObject,
        val token: String?,
        val params: List<String>,
    ) {
        /** Headers the answer carries (an ETag, say). */
        val headers = mutableMapOf<String, String>()
    }

    /** An account; sessions map access tokens to it. */
    class Account(val id: String, var email: String) {
        var password: String? = null
        var name: String? = null
    }

    private class Route(val method: String, val pattern: List<String>, val handler: (Call) -> JsonElement)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = mutableListOf<Route>()
    /** Area state, created by each area file on first use. */
    val areas = mutableMapOf<String, Any>()
    val accounts = mutableListOf<Account>()
    /** Access token to account id. */
    val sessions = mutableMapOf<String, String>()
    /** Every request the app made, as "METHOD path". */
    val log = mutableListOf<String>()
    /** Bodies answered as they are (such as image bytes) to a GET of their path. */
    val raw = mutableMapOf<String, ByteArray>()
    var now: () -> Long = System::currentTimeMillis
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        displayRoutes()
        authRoutes()
        displaySettingsRoutes()
        displayPhonesRoutes()
        boardRoutes()
        memoRoutes()
        profileRoutes()
        displaySyncRoutes()
        pairingRoutes()
        roomRoutes()
    }

    /** Adds an endpoint; "{x}" in the pattern matches one path segment and reaches the handler as a param. */
    fun route(method: String, pattern: String, handler: (Call) -> JsonElement) {
        routes += Route(method, pattern.split('/'), handler)
    }

    fun Call.account(): Account =
        sessions[token]?.let { id -> accounts.first { it.id == id } } ?: throw Failure(401, "unauthorized", "Sign in again.")

    fun id(): String = UUID.randomUUID().toString()

    /** Adds an endpoint that writes its own answer (an event stream) on a thread of its own. */
    fun stream(path: String, handler: (HttpExchange) -> Unit) {
        http.createContext("/v1/memo/$path") { exchange -> synchronized(this) { log += "${exchange.requestMethod} $path" }; exchange.use(handler) }
    }

    fun start(): MemoServer {
        http.createContext("/v1/memo/") { exchange -> answer(exchange) }
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.start()
        System.setProperty("memo.url", url)
        System.setProperty("memo.wake.url", url)
        return this
    }

    fun stop() = http.stop(0)

    @Synchronized
    private fun handle(method: String, path: String, query: Map<String, String>, body: JsonObject, token: String?, headers: MutableMap<String, String>): Pair<Int, JsonElement> {
        log += "$method $path"
        for (route in routes) {
            if (route.method != method) continue
            val segments = path.split('/')
            if (segments.size != route.pattern.size ||
                segments.indices.any { route.pattern[it] != segments[it] && !route.pattern[it].startsWith("{") }
            ) continue
            val params = segments.filterIndexed { index, _ -> route.pattern[index].startsWith("{") }
                .map { URLDecoder.decode(it, "UTF-8") }
            val call = Call(method, path, query, body, token, params)
            return try {
                200 to buildJsonObject { put("data", route.handler(call)) }
            } catch (failure: Failure) {
                failure.status to buildJsonObject {
                    put("error", buildJsonObject {
                        put("code", kotlinx.serialization.json.JsonPrimitive(failure.code))
                        put("message", kotlinx.serialization.json.JsonPrimitive(failure.message))
                    })
                }
            } finally {
                headers += call.headers
            }
        }
        return 404 to buildJsonObject { put("error", buildJsonObject { put("code", kotlinx.serialization.json.JsonPrimitive("not_found")) }) }
    }

    private fun answer(exchange: HttpExchange) {
        exchange.use {
            val path = it.requestURI.rawPath.removePrefix("/v1/memo/")
            val query = it.requestURI.rawQuery.orEmpty().split('&').filter(String::isNotEmpty).associate { pair ->
                URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            }
            val text = it.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val token = it.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            raw[path]?.takeIf { _ -> it.requestMethod == "GET" }?.let { bytes ->
                it.sendResponseHeaders(200, bytes.size.toLong())
                it.responseBody.write(bytes)
                return
            }
            val headers = mutableMapOf<String, String>()
            val (status, payload) = handle(it.requestMethod, path, query, body, token, headers)
            val bytes = payload.toString().toByteArray()
            it.responseHeaders.add("Content-Type", "application/json")
            it.responseHeaders.add("X-Memo-Server-Time", now().toString())
            headers.forEach { (name, value) -> it.responseHeaders.add(name, value) }
            // A 304 carries no body.
            if (status == 304) { it.sendResponseHeaders(304, -1); return@use }
            it.sendResponseHeaders(status, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }
}

/** Reads a string field of a request body, or fails as the server would. */
fun JsonObject.text(name: String): String =
    (this[name] as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content
        ?: throw MemoServer.Failure(400, "invalid_request", "$name is required.")
