/*
 * Runs one queued upload as a WorkManager job. It loads the pending record by id, asks the server
 * for an upload grant, then sends the staged file either as tus PATCH chunks to a resumable
 * address or as PUTs to per-part direct URLs, and finally asks the server to complete it. Every
 * server call and transfer is guarded by checkOwner, which compares the account generation
 * captured at the start and the signed-in user with the record's userId, so a sign-in change
 * during a run aborts it. The record is copied and saved through the dao after each state change
 * and each chunk, so a later run can resume from the stored tusUrl and the offset the server
 * reports. Errors are saved on the record, and schedule enqueues one unique job per upload id with
 * a network constraint and exponential backoff.
 */
package com.jallador.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Each instance handles the single upload id in its input data, with its own Api built from the
 * context.
 */
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
  private val api = Api(context)
  override suspend fun doWork(): Result {
    // Without an id there is nothing to look up, so the work ends as a failure and is not retried.
    val id = inputData.getString("id") ?: return Result.failure()
    // Captured up front so a later sign-in change is detected by checkOwner.
    val generation = api.accountGeneration
    // A missing record counts as already handled, such as one removed by the cancellation branches
    // below, so the work ends as a success.
    var pending = api.dao.upload(id) ?: return Result.success()
    // Records claimed by a cancellation are not uploaded, and failure stops WorkManager from
    // retrying them.
    if (pending.state in listOf("cancelling", "cancel_failed")) {
      return Result.failure()
    }
    // The dao lookup suspends, so the generation and the owner are checked again before any
    // network call.
    if (api.accountGeneration != generation) return Result.failure()
    if (api.session?.user?.id != pending.userId) return Result.failure()

    // Sends the request with the owner's token and refreshes that token once on 401.
    suspend fun transfer(
      grant: UploadGrant,
      builder: Request.Builder,
      isCreation: Boolean = false,
    ): Response {
      // transfer is a local function so it can reassign pending when the resumable address
      // expires. Ownership is checked before sending and after every response, and a failed check
      // closes the response before rethrowing.
      checkOwner(pending, generation)
      val initialToken = sessionToken(pending)
        ?: throw ApiException("session_changed", "Sign in to resume your own uploads.", 401)
      var response = withContext(Dispatchers.IO) {
        // Building the caller's builder and reopening it gives a fresh copy, so the same request
        // can be sent again with a different token; header replaces any earlier Authorization
        // value.
        api.http.newCall(builder.build().newBuilder().header("Authorization", "Bearer $initialToken").build()).execute()
      }
      try {
        checkOwner(pending, generation)
      } catch (error: Exception) {
        response.close()
        throw error
      }
      if (response.code == 401) {
        response.close()
        // The refresh gets the rejected token and the owner id, and the new token is read from the
        // session again, where it must still belong to pending.userId.
        api.refreshUserToken(initialToken, pending.userId)
        val refreshedToken = sessionToken(pending)
          ?: throw ApiException("session_changed", "The sign-in account changed.", 409)
        response = withContext(Dispatchers.IO) {
          api.http.newCall(builder.build().newBuilder().header("Authorization", "Bearer $refreshedToken").build()).execute()
        }
        try {
          checkOwner(pending, generation)
        } catch (error: Exception) {
          response.close()
          throw error
        }
      }
      // Only a 404 or 410 on a storage-key grant with a saved tusUrl means the resumable address
      // is gone. Every other response goes through the rejection check, so on the direct path a
      // 404 is returned to the caller while a 410 is thrown as upload_rejected.
      if (!(response.code in listOf(404, 410) && grant.storageApiKey != null && pending.tusUrl != null)) {
        // A 400 is a rejection except during creation, where the caller treats 400 and 409 as an
        // upload that can be finished without sending bytes.
        if (response.code in listOf(401, 403, 410) ||
          (response.code == 400 && !isCreation)
        ) {
          val code = response.code
          response.close()
          throw ApiException(
            "upload_rejected",
            "The upload is unavailable. Check your account and sharing permissions.",
            code,
          )
        }
        return response
      }
      // The resumable address is gone: forget it and start over from zero.
      response.close()
      // Clearing tusUrl and progress in the saved record makes the next run create a new resource.
      // Because pending is reassigned here, the outer catch saves this reset copy, and the
      // IOException leads to a retry.
      pending = pending.copy(tusUrl = null, uploadedBytes = 0L, progress = 0)
      api.dao.updateUpload(pending)
      throw IOException("The resumable address expired. A new upload will start automatically.")
    }

    return try {
      // Promotes the job to a foreground data-sync service showing the filename before any
      // transfer starts.
      setForeground(foreground(pending.filename))
      // The record id is sent as idempotencyKey, so every run for this record sends the same key;
      // targets is stored as a JSON string and parsed back into JSON here.
      val grant = try {
        api.json.decodeFromJsonElement<UploadGrant>(
          ownedRequest(
            pending,
            generation,
            "uploads",
            body = objectOf(
              "spaceId" to pending.spaceId.j(),
              "filename" to pending.filename.j(),
              "mime" to pending.mime.j(),
              "bytes" to pending.bytes.j(),
              "checksum" to pending.checksum.j(),
              "targets" to api.json.parseToJsonElement(pending.targets),
              "albumId" to (pending.albumId?.let { it.j() } ?: JsonNull),
              "idempotencyKey" to pending.id.j(),
            ),
          ),
        )
      } catch (e: ApiException) {
        // Only upload_cancelled is handled here: if the owner is still signed in, the record is
        // marked cancelling, the staged file is deleted and the record is removed. Any other
        // ApiException goes to the outer catch.
        if (e.code != "upload_cancelled") throw e
        if (api.session?.user?.id != pending.userId) return Result.failure()
        pending = pending.copy(state = "cancelling")
        api.dao.updateUpload(pending)
        withContext(Dispatchers.IO) { File(pending.path).delete() }
        api.dao.removeUpload(id)
        return Result.success()
      }
      checkOwner(pending, generation)
      val file = File(pending.path)
      // A grant in a final state ends the run without sending bytes: cancelled, ready or
      // processing, or failed when the file is gone.
      if (grant.state == "cancelled") {
        pending = pending.copy(grantId = grant.id, state = "cancelling")
        api.dao.updateUpload(pending)
        withContext(Dispatchers.IO) { File(pending.path).delete() }
        api.dao.removeUpload(id)
        return Result.success()
      }
      if (grant.state == "ready" || grant.state == "processing") {
        api.dao.updateUpload(pending.copy(grantId = grant.id, state = grant.state, progress = 100, message = null))
        file.delete()
        return Result.success()
      }
      // A failed grant whose staged file is gone cannot be sent again, so the server is asked to
      // retry with what it holds and the record shows processing.
      if (grant.state == "failed" && !file.exists()) {
        ownedRequest(pending, generation, "uploads/${grant.id}/retry")
        api.dao.updateUpload(pending.copy(grantId = grant.id, state = "processing", progress = 100, message = null))
        return Result.success()
      }
      // The 400 status makes the outer catch end the work as a failure instead of retrying.
      if (!file.exists()) {
        throw ApiException("original_unavailable", "The staged original is unavailable.", 400)
      }
      pending = pending.copy(grantId = grant.id, state = "uploading")
      api.dao.updateUpload(pending)
      // A saved tusUrl only applies to storage-key grants; for any other grant it is cleared, so
      // the url comes from the grant.
      if (grant.storageApiKey == null && pending.tusUrl != null) {
        pending = pending.copy(tusUrl = null)
        api.dao.updateUpload(pending)
      }
      var url = pending.tusUrl ?: api.uploadUrl(grant.uploadUrl, grant.transport)
      // Creates the tus resource with an empty POST carrying Upload-Length and Upload-Metadata as
      // comma-separated "key base64value" pairs; for example, contentType image/jpeg is sent as
      // "contentType aW1hZ2UvanBlZw==".
      if (grant.storageApiKey != null && pending.tusUrl == null) {
        val encoded = mapOf(
          "bucketName" to grant.bucket,
          "objectName" to grant.objectName,
          "contentType" to pending.mime,
          "cacheControl" to "3600",
        ).entries.joinToString(",") { (k, v) ->
          "$k ${Base64.encodeToString(v.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)}"
        }
        transfer(
          grant,
          buildRequest(grant, url).header("Upload-Length", pending.bytes.toString())
            .header("Upload-Metadata", encoded)
            .post(ByteArray(0).toRequestBody()),
          isCreation = true,
        ).use { response ->
          if (response.code in listOf(400, 409)) {
            // The resource cannot be created anew: finish the upload without sending bytes.
            ownedRequest(pending, generation, "uploads/${grant.id}/complete")
            api.dao.updateUpload(pending.copy(grantId = grant.id, state = "processing", progress = 100, message = null))
            file.delete()
            return Result.success()
          }
          if (!response.isSuccessful) throw IOException("Could not start the resumable upload.")
          // Location may be relative, so it is resolved against the URL of the creation request.
          url = response.request.url.resolve(response.header("Location").orEmpty())!!.toString()
        }
        // Saved at once, so a retried run skips creation and resumes at this address.
        pending = pending.copy(tusUrl = url)
        api.dao.updateUpload(pending)
      }
      // A HEAD request asks the server how many bytes it already holds; sending resumes from that
      // offset, not from the stored uploadedBytes.
      var offset = transfer(grant, buildRequest(grant, url).head()).use { response ->
        if (!response.isSuccessful) throw IOException("Could not resume the original.")
        response.header("Upload-Offset")?.toLongOrNull()
          ?: throw ApiException("invalid_offset", "The upload offset is missing.", 400)
      }
      // The offset must lie between zero and the file size. For example, 2,500,000 of 10,000,000
      // bytes gives progress 25, and the equal case is set to 100 so an empty file never divides
      // by zero.
      if (offset < 0L || offset > pending.bytes) {
        throw ApiException("invalid_offset", "The upload offset is invalid.", 400)
      }
      pending = pending.copy(
        uploadedBytes = offset,
        progress = if (offset >= pending.bytes) 100 else (100 * offset / pending.bytes).toInt(),
      )
      api.dao.updateUpload(pending)
      // Each pass seeks to the current offset, so a resumed run starts mid-file; with
      // 4,000,000-byte chunks a 10,000,000-byte file is sent as 4,000,000, 4,000,000 and 2,000,000
      // bytes.
      RandomAccessFile(pending.path, "r").use { raf ->
        while (offset < pending.bytes) {
          // isStopped is checked between chunks, and a retry keeps the saved offset for the next
          // run.
          if (isStopped) return Result.retry()
          val size = minOf(grant.chunkSize.toLong(), pending.bytes - offset).toInt()
          val buffer = ByteArray(size)
          raf.seek(offset)
          raf.readFully(buffer)
          if (grant.transport == "multipart") {
            // Parts are numbered from 1 by chunk index; for example, offset 8,000,000 with
            // 4,000,000-byte chunks is part 3.
            val part = offset / grant.chunkSize + 1
            val authorization = try {
              ownedRequest(pending, generation, "uploads/${grant.id}/parts/$part").jsonObject
            } catch (e: ApiException) {
              // upload_offset_changed becomes an IOException, so the outer catch retries instead
              // of failing.
              if (e.code == "upload_offset_changed") {
                throw IOException("The upload position changed. It will resume automatically.")
              }
              throw e
            }
            val directUrl = authorization.getValue("url").jsonPrimitive.content
            // The authorization must be an https URL for exactly this chunk's size; otherwise the
            // run fails.
            if (!directUrl.startsWith("https://") ||
              authorization.getValue("bytes").jsonPrimitive.long != size.toLong()
            ) {
              throw ApiException("invalid_upload", "Invalid upload authorization.", 400)
            }
            checkOwner(pending, generation)
            // This PUT goes straight to directUrl with no Authorization header, unlike the
            // requests sent by transfer.
            withContext(Dispatchers.IO) {
              api.http.newCall(
                Request.Builder().url(directUrl)
                  .put(buffer.toRequestBody("application/octet-stream".toMediaType())).build(),
              ).execute()
            }.use { response ->
              checkOwner(pending, generation)
              if (!response.isSuccessful) {
                throw IOException("Upload interrupted. It will resume automatically.")
              }
            }
            offset += size
          } else {
            val request = buildRequest(grant, url)
              .header("Upload-Offset", offset.toString())
              .patch(buffer.toRequestBody("application/offset+octet-stream".toMediaType()))
            // A 409 means the server's offset differs; as an IOException it leads to a retry,
            // where the HEAD request reads the offset again.
            transfer(grant, request).use { response ->
              if (response.code == 409) {
                throw IOException("The upload offset changed. It will resume automatically.")
              }
              if (!response.isSuccessful) {
                throw IOException("Upload interrupted. It will resume automatically.")
              }
              val next = response.header("Upload-Offset")?.toLongOrNull()
                ?: throw ApiException("invalid_offset", "The upload offset is missing.", 400)
              // The server must acknowledge exactly this chunk: offset 4,000,000 plus size
              // 4,000,000 must come back as 8,000,000.
              if (next != offset + size || next > pending.bytes) {
                throw ApiException("invalid_offset", "The upload offset is invalid.", 400)
              }
              offset = next
            }
          }
          // Progress is saved after every chunk; bytes is above zero here because the loop only
          // runs while offset is below it.
          pending = pending.copy(uploadedBytes = offset, progress = (100 * offset / pending.bytes).toInt())
          api.dao.updateUpload(pending)
        }
      }
      // After the last chunk the server is told to finish, the record shows processing and the
      // staged file is removed.
      ownedRequest(pending, generation, "uploads/${grant.id}/complete")
      api.dao.updateUpload(pending.copy(state = "processing", progress = 100, message = null))
      file.delete()
      Result.success()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // pending is the latest copy, so the error is saved with the last recorded offset; a record
      // already cancelling becomes cancel_failed.
      api.dao.updateUpload(
        pending.copy(
          state = if (pending.state == "cancelling") "cancel_failed" else "failed",
          message = e.message ?: "Upload interrupted.",
        ),
      )
      // These statuses end the work, while any other error, including an IOException, is retried
      // with the backoff set in schedule.
      if (e is ApiException && e.status in listOf(400, 401, 403, 404, 409, 410)) {
        Result.failure()
      } else {
        Result.retry()
      }
    }
  }

  /**
   * Throws session_changed with status 409, which ends the work as a failure, when the generation
   * has moved or a different user is signed in.
   */
  private fun checkOwner(pending: PendingUpload, generation: Long) {
    if (api.accountGeneration != generation || api.session?.user?.id != pending.userId) {
      throw ApiException("session_changed", "The sign-in account changed.", 409)
    }
  }

  /**
   * Checks ownership locally, then passes the owner id and generation to api.raw with the path,
   * method and body; by default it sends a POST with an empty object.
   */
  private suspend fun ownedRequest(
    pending: PendingUpload,
    generation: Long,
    path: String,
    method: String = "POST",
    body: JsonObject = objectOf(),
  ): JsonElement {
    checkOwner(pending, generation)
    return api.raw(
      path,
      method,
      body,
      expectedUserId = pending.userId,
      expectedGeneration = generation,
    )
  }

  /**
   * Returns a token only when the current session belongs to the record's owner; transfer turns
   * null into session_changed.
   */
  private fun sessionToken(pending: PendingUpload): String? =
    api.session?.takeIf { it.user.id == pending.userId }?.accessToken

  /**
   * Every tus request carries Tus-Resumable 1.0.0, plus the storage key as apikey when the grant
   * has one.
   */
  private fun buildRequest(grant: UploadGrant, url: String) =
    Request.Builder().url(url).header("Tus-Resumable", "1.0.0").also { request ->
      grant.storageApiKey?.let { request.header("apikey", it) }
    }

  /**
   * Creating a channel that already exists does nothing, so this can run on every job before
   * building the ongoing, low-importance notification with id 1101.
   */
  private fun foreground(name: String): ForegroundInfo {
    applicationContext.getSystemService(NotificationManager::class.java)
      .createNotificationChannel(NotificationChannel("uploads", "Memory uploads", NotificationManager.IMPORTANCE_LOW))
    val notification = NotificationCompat.Builder(applicationContext, "uploads")
      .setSmallIcon(android.R.drawable.stat_sys_upload)
      .setContentTitle("Sharing your memories").setContentText(name).setOngoing(true).build()
    return ForegroundInfo(1101, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
  }

  companion object {
    /**
     * Each upload id gets unique work named upload-<id>, which runs only with a network connection
     * and backs off exponentially from 30 seconds on retry.
     */
    fun schedule(context: Context, id: String, resume: Boolean = false) {
      val request = OneTimeWorkRequestBuilder<UploadWorker>()
        .setInputData(workDataOf("id" to id))
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
      // Resuming replaces existing work for this upload; otherwise existing work is kept.
      WorkManager.getInstance(context).enqueueUniqueWork(
        "upload-$id",
        if (resume) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
        request,
      )
    }
  }
}
