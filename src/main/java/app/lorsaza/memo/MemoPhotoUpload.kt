/*
 * Uploads a JPEG photo for a memo in three steps: reserve it with the API by size and SHA-256
 * digest, PUT the bytes to a signed upload address, then ask the API to complete the reservation
 * and confirm it is ready. verifiedMemoPhotoURL checks that address against exact shapes before
 * any bytes are sent. transferMemoPhoto runs the PUT on a dedicated client that never follows
 * redirects. A reservation the server already reports as ready skips the PUT and the complete
 * call.
 */
package app.lorsaza.memo

import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

private val photoMaxBytes = 8_000_000
private const val photoMime = "image/jpeg"
private val localMemoHosts = setOf("localhost", "127.0.0.1", "10.0.2.2", "::1")
private val memoBucketName = Regex("[a-z0-9][a-z0-9-]{1,61}[a-z0-9]")
private val sha256HexPattern = Regex("[0-9a-f]{64}")
/**
 * Redirects are off so that a URL that passed verification cannot forward the photo bytes to
 * another address. callTimeout bounds the whole call, including writing the body.
 */
private val photoTransport: OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .callTimeout(25, TimeUnit.SECONDS)
    .build()

private fun sameOrigin(first: HttpUrl, second: HttpUrl): Boolean =
    first.scheme == second.scheme && first.host == second.host && first.port == second.port

/**
 * The round-trip comparison rejects strings that UUID.fromString accepts but prints differently,
 * such as uppercase letters or short groups like "1-2-3-4-5". A parse failure yields false.
 */
private fun isUuid(value: String): Boolean =
    runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

/**
 * Returns the target only if it matches one of two exact shapes, otherwise null. configuredOrigin
 * must be a bare origin with path "/". The target must share its scheme, host and port and carry
 * exactly one non-blank token parameter and no other query.
 */
fun verifiedMemoPhotoURL(
    target: String,
    configuredOrigin: String,
    apiOrigin: String,
    ownerId: String,
    assetId: String,
    debug: Boolean,
): HttpUrl? {
    val url = target.toHttpUrlOrNull() ?: return null
    val origin = configuredOrigin.toHttpUrlOrNull() ?: return null
    val api = apiOrigin.toHttpUrlOrNull() ?: return null
    if (
        !isUuid(ownerId) ||
        !isUuid(assetId) ||
        origin.encodedPath != "/" ||
        origin.encodedQuery != null ||
        origin.fragment != null ||
        origin.username.isNotEmpty() ||
        origin.password.isNotEmpty() ||
        url.fragment != null ||
        url.username.isNotEmpty() ||
        url.password.isNotEmpty() ||
        !sameOrigin(url, origin) ||
        url.queryParameterNames != setOf("token") ||
        url.queryParameterValues("token").size != 1 ||
        url.queryParameter("token").isNullOrBlank()
    ) {
        return null
    }
    // Plain-HTTP uploads are only allowed against a local API in debug builds.
    if (
        debug &&
        url.scheme == "http" &&
        sameOrigin(url, api) &&
        url.host in localMemoHosts &&
        url.encodedPath == "/v1/memo/media/uploads/$assetId/data"
    ) return url
    // The bucket is the first path segment after the signing prefix, e.g. "memo-a1" from
    // "/storage/v1/object/upload/sign/memo-a1/memo-private/…". If the prefix is absent, the
    // full-path comparison below fails.
    val bucket = url.encodedPath
        .removePrefix("/storage/v1/object/upload/sign/")
        .substringBefore('/')
    val valid = url.isHttps &&
        memoBucketName.matches(bucket) &&
        url.encodedPath == "/storage/v1/object/upload/sign/$bucket/memo-private/$ownerId/$assetId/source"
    return url.takeIf { valid }
}

private fun MemoPhotoReservation.ready(): Boolean =
    state == "ready" && mime == photoMime && sha256?.matches(sha256HexPattern) == true

suspend fun MemoClient.prepareMemoPhoto(
    bytes: ByteArray,
    requestId: String,
    ownerId: String,
    uploadOrigin: String,
    token: String,
): String {
    // Accepted sizes are 1 to 8,000,000 bytes inclusive.
    if (bytes.isEmpty() || bytes.size > photoMaxBytes) throw IOException("Invalid photo size")
    // Formatting each byte with %02x gives two lowercase hex digits, negative bytes included, so
    // the digest is 64 characters long.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it) }
    val reserveBody = buildJsonObject {
        put("requestId", requestId)
        put("mime", photoMime)
        put("bytes", bytes.size)
        put("sha256", digest)
    }
    val reserveData = json.parseToJsonElement(
        String(response("media/uploads", "POST", reserveBody, token), Charsets.UTF_8),
    ).jsonObject.getValue("data")
    val reservation = json.decodeFromJsonElement(MemoPhotoReservation.serializer(), reserveData)
    if (!isUuid(reservation.id)) throw IOException("Invalid photo reservation")
    // A reservation is ready when its state is "ready", its mime is image/jpeg, and its sha256 is
    // 64 lowercase hex characters. In that case its id is returned at once.
    if (reservation.ready()) return reservation.id
    val upload = reservation.upload
        ?.takeIf { reservation.state == "reserved" && it.method == "PUT" }
        ?: throw IOException("Invalid photo reservation")
    val url = verifiedMemoPhotoURL(
        upload.url, uploadOrigin, System.getProperty("memo.url", BuildConfig.MEMO_URL),
        ownerId, reservation.id, false,
    ) ?: throw IOException("Invalid photo address")
    // The server's header set must equal this map exactly. HTTPS uploads also expect x-upsert set
    // to false.
    val headers = if (url.isHttps) mapOf("content-type" to photoMime, "x-upsert" to "false")
        else mapOf("content-type" to photoMime)
    val actual = upload.headers.entries.associate { (name, value) -> name.lowercase() to value }
    // The size check catches two server headers that differ only by case, since they would merge
    // into one key after lowercasing.
    if (actual.size != upload.headers.size || actual != headers) throw IOException("Invalid photo upload headers")
    val request = Request.Builder().url(url)
        .put(bytes.toRequestBody(photoMime.toMediaType()))
    if (url.isHttps) request.header("x-upsert", "false")
    val status = transferMemoPhoto(request.build())
    // A 400, 403 or 409 does not throw here. The complete call below then decides the outcome
    // through its ready check.
    if (status !in 200..299 && status !in setOf(400, 403, 409)) {
        throw IOException("Photo upload failed")
    }
    val completeData = json.parseToJsonElement(
        String(
            response("media/uploads/${reservation.id}/complete", "POST", buildJsonObject {}, token),
            Charsets.UTF_8,
        ),
    ).jsonObject.getValue("data")
    val verified = json.decodeFromJsonElement(MemoPhotoReservation.serializer(), completeData)
    // The completed record must keep the reserved id and pass the same ready check.
    if (verified.id != reservation.id || !verified.ready()) {
        throw IOException("Unverified photo")
    }
    return verified.id
}

private suspend fun transferMemoPhoto(request: Request): Int =
    suspendCancellableCoroutine { continuation ->
        val call = photoTransport.newCall(request)
        // Cancelling the coroutine cancels the HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // Only the status code is kept, and use closes the response body.
                response.use { continuation.resume(it.code) }
            }
        })
    }
