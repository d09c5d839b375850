/*
 * Turns an OkHttp callback into the result of a suspended call: the caller passes a cancellable
 * continuation and enqueues the call, and either callback resumes it. Transport failures resume
 * with the IOException. Otherwise the body is read in full, error statuses become ApiException,
 * and success (or 304 when acceptNotModified is set) becomes a MemoResponse holding the raw bytes,
 * ETag and server time.
 */
package app.lorsaza.memo

import com.jallador.core.ApiException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets

internal class MemoResponseCallback(
    private val continuation: CancellableContinuation<MemoClient.MemoResponse>,
    private val acceptNotModified: Boolean,
    private val client: MemoClient
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // Anything thrown inside, including the ApiException below or a failed body read, is
        // captured as a failure and passed to resumeWith.
        runCatching {
            response.use {
                // A missing body becomes an empty array, so a bodyless 304 still produces a
                // response.
                val bytes = it.body?.bytes() ?: ByteArray(0)
                // 304 is outside 2xx, so isSuccessful is false for it; it gets through only when
                // acceptNotModified is true.
                if (!it.isSuccessful && (it.code != 304 || !acceptNotModified)) {
                    // A body that is not JSON, or has no "error" object, gives null, so the
                    // exception falls back to an empty code and the default message.
                    val error = runCatching {
                        client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject["error"]?.jsonObject
                    }.getOrNull()
                    throw ApiException(
                        error?.get("code")?.jsonPrimitive?.content ?: "",
                        MemoLanguage.text(error?.get("message")?.jsonPrimitive?.content ?: "Cannot connect to Lorsaza Memo."),
                        it.code
                    )
                }
                MemoClient.MemoResponse(
                    code = it.code,
                    data = bytes,
                    etag = it.header("ETag"),
                    serverTime = it.header("X-Memo-Server-Time")?.toLongOrNull()
                )
            }
        }.let(continuation::resumeWith)
    }
}
