/*
 * A stand-in for the hosted API that com.jallador.core calls: an in-memory HTTP server on 127.0.0.1
 * with the upload calls (/v1/uploads...), the cancel request and a tus 1.0.0 store for the
 * originals. Answers carry {"data": ...} or {"error": {"code", "message"}}. start() points Api at it
 * through the jallador.url system property.
 */
package app.lorsaza.memo.stubs

import com.jallador.core.sha256
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Serves the upload grant, cancel and complete calls and a tus store from one synchronized
 * in-memory upload list, so a tus call only finds an upload after its grant.
 */
class CoreServer {
    /** An upload the server granted; its original arrives in [received]. */
    class Upload(val id: String, val key: String, val userId: String, val bytes: Long, val checksum: String) {
        var state = "pending"
        val received = ByteArrayOutputStream()
    }

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** Access token to user id. */
    val sessions = mutableMapOf<String, String>()
    val uploads = mutableListOf<Upload>()
    val cancelled = mutableListOf<String>()
    var chunkSize = 1000

    fun start(): CoreServer {
        http.createContext("/v1/") { exchange -> exchange.use { api(it) } }
        http.createContext("/storage/") { exchange -> exchange.use { tus(it) } }
        http.start()
        System.setProperty("jallador.url", "http://127.0.0.1:${http.address.port}")
        return this
    }

    fun stop() = http.stop(0)

    @Synchronized
    private fun api(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v1/")
        val body = exchange.requestBody.readBytes().decodeToString().takeIf(String::isNotBlank)
            ?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
        val user = sessions[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return exchange.reply(401, """{"error":{"code":"unauthorized","message":"Sign in again."}}""")
        val segments = path.split('/')
        when {
            path == "uploads" -> {
                val key = body.getValue("idempotencyKey").jsonPrimitive.content
                val upload = uploads.firstOrNull { it.key == key }
                    ?: Upload("grant-${uploads.size + 1}", key, user, body.getValue("bytes").jsonPrimitive.long, body.getValue("checksum").jsonPrimitive.content)
                        .also { uploads += it }
                exchange.reply(200, """{"data":{"id":"${upload.id}","state":"${upload.state}","storageApiKey":"storage-key","uploadUrl":"/storage/tus","transport":"tus","bucket":"originals","objectName":"${upload.id}","chunkSize":$chunkSize}}""")
            }
            path == "uploads/cancel-request" -> {
                val upload = uploads.firstOrNull { it.key == body.getValue("idempotencyKey").jsonPrimitive.content && it.userId == user }
                    ?: return exchange.reply(404, """{"error":{"code":"not_found","message":"No such upload."}}""")
                upload.state = "cancelled"
                cancelled += upload.key
                exchange.reply(200, """{"data":{"cancelled":true,"uploadId":"${upload.id}"}}""")
            }
            segments.size == 3 && segments[2] == "complete" -> {
                val upload = uploads.first { it.id == segments[1] }
                // The original must have arrived whole and unchanged.
                if (upload.received.size().toLong() != upload.bytes || sha256(upload.received.toByteArray()) != upload.checksum) {
                    return exchange.reply(400, """{"error":{"code":"incomplete_upload","message":"The original is incomplete."}}""")
                }
                upload.state = "processing"
                exchange.reply(200, """{"data":{"state":"processing"}}""")
            }
            else -> exchange.reply(404, """{"error":{"code":"not_found","message":"Not found."}}""")
        }
    }

    /** tus 1.0.0: POST creates /storage/tus/{id}, HEAD tells its offset, PATCH appends at that offset. */
    @Synchronized
    private fun tus(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("apikey") != "storage-key") return exchange.reply(403, "")
        val upload = uploads.firstOrNull { exchange.requestURI.path == "/storage/tus/${it.id}" }
        when (exchange.requestMethod) {
            "POST" -> {
                // A tus POST here creates nothing and ignores Upload-Length; it answers 201 for
                // any objectName, although tus 1.0.0 makes clients send Upload-Length or
                // Upload-Defer-Length.
                val name = exchange.requestHeaders.getFirst("Upload-Metadata").split(',')
                    .associate { it.substringBefore(' ') to String(java.util.Base64.getDecoder().decode(it.substringAfter(' '))) }
                    .getValue("objectName")
                exchange.responseHeaders.add("Location", "/storage/tus/$name")
                exchange.reply(201, "")
            }
            "HEAD" -> {
                upload ?: return exchange.reply(404, "")
                exchange.responseHeaders.add("Upload-Offset", upload.received.size().toString())
                exchange.sendResponseHeaders(200, -1)
            }
            "PATCH" -> {
                upload ?: return exchange.reply(404, "")
                // Content-Type goes unchecked here, unlike tus 1.0.0, which requires
                // application/offset+octet-stream on PATCH.
                if (exchange.requestHeaders.getFirst("Upload-Offset")?.toLong() != upload.received.size().toLong()) {
                    return exchange.reply(409, "")
                }
                upload.received.write(exchange.requestBody.readBytes())
                exchange.responseHeaders.add("Upload-Offset", upload.received.size().toString())
                exchange.sendResponseHeaders(204, -1)
            }
            else -> exchange.reply(405, "")
        }
    }

    private fun HttpExchange.reply(status: Int, text: String) {
        val bytes = text.toByteArray()
        // Tus replies also get this JSON type and never Tus-Resumable, which tus 1.0.0 sends on
        // every non-OPTIONS response.
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }
}
