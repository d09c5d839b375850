/*
 * Sends each queued upload cancellation to the server's cancel-request endpoint in parallel and
 * deletes it locally once the server accepts it. A semaphore caps how many requests run at once,
 * and failures are left queued instead of failing the batch.
 */
package com.jallador.core

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun Api.runCancellationFlush(
    items: List<UploadCancellationIntent>,
    identity: Session,
    client: OkHttpClient,
): List<Unit> = coroutineScope {
    // Caps in-flight requests at four; the remaining coroutines suspend until a permit is
    // released.
    val semaphore = Semaphore(4)
    items.map { intent ->
        async {
            // Acquired before the try, so a cancellation while waiting never reaches the finally
            // and releases nothing.
            semaphore.acquire()
            try {
                withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("$baseUrl/v1/uploads/cancel-request")
                        .header("Authorization", "Bearer ${identity.accessToken}")
                        .header("x-jallador-user", identity.user.id)
                        .post(objectOf("idempotencyKey" to intent.id.j()).toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    // Only a successful response removes the intent, matched by intent id and user
                    // id.
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) dao.removeCancellation(intent.id, identity.user.id)
                    }
                }
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the scope still propagates instead of being
                // swallowed by the generic catch below.
                throw exception
            } catch (_: Exception) {
                // Cancellations that fail to send stay queued for a later flush.
            } finally {
                semaphore.release()
            }
        }
    }.awaitAll()
}
