/*
 * Follows server wake events and publishes connection status and the highest seen revision into a
 * shared MutableStateFlow<MemoWakeState>. follow loops: it reads config until the stream is
 * enabled, requests an SSE wake grant, validates the grant URL with memoWakeUrl, then collects
 * events, where null marks a live connection and each Int is a revision parsed by
 * MemoWatermarkParser. Each pass ends disconnected and waits a jittered, growing backoff before
 * reconnecting.
 */
package app.lorsaza.memo

import android.content.Context
import android.os.SystemClock
import com.jallador.core.androidHttpClientBuilder
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response

/** The one URL the wake client may ever dial: same origin, exact path /v1/memo/display/wake-events. */
fun memoWakeUrl(origin: String, ticketUrl: String): HttpUrl? {
    val endpointOrigin = origin.toHttpUrlOrNull() ?: return null
    val endpoint = ticketUrl.toHttpUrlOrNull() ?: return null
    if (endpoint.scheme != endpointOrigin.scheme || endpoint.host != endpointOrigin.host ||
        endpoint.port != endpointOrigin.port
    ) return null
    // Exact match: a trailing slash or differently encoded path is rejected.
    if (endpoint.encodedPath != "/v1/memo/display/wake-events") return null
    // A bare "?" yields an empty, non-null query and is rejected too.
    if (endpoint.encodedQuery != null || endpoint.fragment != null) return null
    if (endpoint.username.isNotEmpty() || endpoint.password.isNotEmpty()) return null
    return endpoint
}

internal class MemoWakeStream(context: Context, private val client: MemoClient) {
    /**
     * callTimeout caps a whole stream at 70 s, and readTimeout makes a 25 s silent gap fail.
     * Redirects are not followed, so a 3xx reaches events as a non-success response.
     */
    private val http = androidHttpClientBuilder(context.applicationContext)
        .callTimeout(70, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false).build()

    /**
     * Returns normally only when the stream is disabled or the grant URL is unusable; cancellation
     * is rethrown and every other failure retries.
     */
    suspend fun follow(displayToken: String, appliedRevision: () -> Int, state: MutableStateFlow<MemoWakeState>) {
        var failures = 0
        // Once enabled, config is not fetched again on later reconnects.
        var streamEnabled = false
        while (true) {
            var connectedAt: Long? = null
            try {
                if (!streamEnabled) {
                    // A missing "data" key or a malformed body throws, which is swallowed and
                    // retried with backoff.
                    streamEnabled = client.json.decodeFromJsonElement<MemoWakeConfig>(client.json.parseToJsonElement(client.response("config?protocol=2", "GET", null, null).decodeToString()).jsonObject.getValue("data")).wakeStream
                    if (!streamEnabled) { state.update { it.copy(connected = false) }; return }
                }
                val grant = client.json.decodeFromJsonElement<MemoWakeGrant>(
                    client.json.parseToJsonElement(client.response("display/wake-session?transport=sse", "POST", JsonObject(emptyMap()), displayToken).decodeToString())
                        .jsonObject.getValue("data")
                )
                // An unusable wake URL ends following for good, with no retry. The system property
                // memo.wake.url points the origin elsewhere (tests point it at a server on 127.0.0.1).
                val url = memoWakeUrl(System.getProperty("memo.wake.url", "https://www.memo-service.example"), grant.wakeUrl) ?: run { state.update { it.copy(connected = false) }; return }
                // A failed check throws IllegalStateException, which is handled like any other
                // failed attempt.
                check(grant.transport == "sse" && grant.headRevision >= 0 && grant.wakeToken.isNotBlank())
                // The watermark takes the grant's head revision even if the stream never connects.
                followUpdate(state, grant.headRevision)
                // appliedRevision is read fresh on each connect and sent as Last-Event-ID.
                events(url, grant.wakeToken, appliedRevision()).collect { item ->
                    if (item == null) { connectedAt = SystemClock.elapsedRealtime(); state.update { it.copy(connected = true) } }
                    else followUpdate(state, item)
                }
            } catch (error: CancellationException) {
                // Cancellation stops the loop instead of falling into the retry path.
                state.update { it.copy(connected = false) }
                throw error
            } catch (_: Exception) {
            } finally {
                // Also runs after a normal stream end, so each pass ends with connected false.
                state.update { it.copy(connected = false) }
            }
            // A connection that stayed up for 20 s resets the backoff.
            val stable = connectedAt?.let { SystemClock.elapsedRealtime() - it >= 20_000L } ?: false
            // A pass that never connected has connectedAt null and counts as a failure; the count
            // stops at 5.
            failures = if (stable) 0 else (failures + 1).coerceAtMost(5)
            // failures 1..5 give 1000, 2000, 4000, 8000, 16000 ms; 0 gives 250 ms.
            val backoff = if (failures == 0) 250L else 1_000L shl (failures - 1)
            // Adds 250 to 749 ms of jitter, so failures 3 waits 4250 to 4749 ms.
            delay(Random.nextLong(250, 750) + backoff)
        }
    }

    /**
     * Keeps the watermark monotonic; a lower revision never lowers it.
     */
    private fun followUpdate(flow: MutableStateFlow<MemoWakeState>, revision: Int) = flow.update { it.copy(watermark = maxOf(it.watermark, revision)) }

    private fun events(url: HttpUrl, token: String, cursor: Int): Flow<Int?> = callbackFlow {
        val call = http.newCall(
            Request.Builder()
                .url(url)
                .header("Accept", "text/event-stream")
                .header("Cache-Control", "no-cache")
                .header("Authorization", "Bearer $token")
                .header("Last-Event-ID", cursor.toString())
                .build()
        )
        // Callbacks run on OkHttp threads, so only the non-suspending trySend and close are used.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Closing with the exception makes collect in follow throw.
                close(e)
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        val body = it.body ?: throw IOException("Empty Memo wake stream")
                        val contentType = body.contentType()
                        // A missing content type fails because null is never "text".
                        if (!it.isSuccessful || contentType?.type != "text" || contentType.subtype != "event-stream") throw IOException("Memo wake stream unavailable")
                        trySend(null)
                        val source = body.source()
                        val parser = MemoWatermarkParser()
                        while (!source.exhausted()) {
                            // Lines over 512 bytes, or a final line without a newline, throw
                            // EOFException and end the stream with an error.
                            val revision = parser.line(source.readUtf8LineStrict(512)) ?: continue
                            // Fails once the channel is closed, so reading stops when nobody
                            // collects.
                            if (trySend(revision).isFailure) break
                        }
                    }
                    // A server-ended stream completes the flow normally, and follow reconnects.
                    close()
                } catch (error: IOException) {
                    close(error)
                }
            }
        })
        // Cancelling the call when collection stops aborts the blocking read above with an
        // IOException.
        awaitClose { call.cancel() }
    }

}
