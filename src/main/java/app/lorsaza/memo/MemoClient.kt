/*
 * Finds schedule occurrences in the schedule's own zone, builds random secrets and their SHA-256
 * challenges, assembles flat JSON objects, and decides whether a conditional fetch can reuse an
 * earlier snapshot. The occurrence search works on local date-times and converts to epoch
 * milliseconds last, so repeats keep their wall-clock time across offset changes.
 */
package app.lorsaza.memo

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.jallador.core.ApiException
import com.jallador.core.androidHttpClientBuilder
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.*
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

// Returns the occurrence of this schedule that contains the given instant, checking the current and previous repetition.
fun MemoSchedule.active(now: Long): Occurrence? {
    val zone = ZoneId.of(timeZone)
    val repeatUntil = until; val firstStart = firstStartMs; val firstEnd = firstEndMs
    var start = LocalDateTime.parse(startLocal); var end = LocalDateTime.parse(endLocal)
    // An all-day span runs from midnight of the start date to midnight after the end date.
    if (allDay) { start = start.toLocalDate().atStartOfDay(); end = end.toLocalDate().plusDays(1).atStartOfDay() }
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate(); val from = start.toLocalDate()
    val base = ChronoUnit.DAYS.between(from, today)
    if (base < 0) return null
    val number = when (repeat) {
        "daily", "weekdays", "weekends" -> base
        "weekly" -> base / 7
        "monthly" -> (today.year - from.year) * 12L + today.monthValue - from.monthValue
        else -> 0L
    }
    val duration = ChronoUnit.SECONDS.between(start, end)
    // The previous repetition is also checked so an occurrence that started earlier is still found
    // while it runs. For example, a daily 22:00–02:00 schedule at 01:00 on day 5 misses offset 5,
    // which starts at 22:00 that day. It matches offset 4, which runs from 22:00 on day 4 to 02:00
    // on day 5.
    for (offset in if (repeat == "none") listOf(0L) else listOf(number, number - 1)) {
        if (offset < 0) continue
        val value = when (repeat) {
            "daily" -> start.plusDays(offset); "weekly" -> start.plusWeeks(offset)
            "monthly" -> start.plusMonths(offset); "weekdays", "weekends" -> start.plusDays(offset); else -> start
        }
        val weekday = value.dayOfWeek.value <= DayOfWeek.FRIDAY.value
        if ((repeat == "weekdays" && !weekday) || (repeat == "weekends" && weekday)) continue
        if (repeatUntil != null && value.toLocalDate() > LocalDate.parse(repeatUntil)) continue
        // Stored first-occurrence times apply only to offset 0. The let below applies only to
        // computed ends and falls back to a fixed duration when the zone shift would put the end
        // at or before the start.
        val startMs = (if (offset == 0L) firstStart else null) ?: value.atZone(zone).toInstant().toEpochMilli()
        val endMs = (if (offset == 0L) firstEnd else null) ?: value.plusSeconds(duration).atZone(zone).toInstant().toEpochMilli()
            .let { if (it > startMs) it else startMs + duration * 1_000 }
        if (now >= startMs && now < endMs) return Occurrence(startMs, endMs)
    }
    return null
}

/**
 * 32 random bytes encode to 43 unpadded URL-safe characters.
 */
fun memoSecret(bytes: ByteArray = ByteArray(32).also(SecureRandom()::nextBytes)) =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
fun memoChallenge(verifier: String) =
    memoSecret(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
fun memoObject(vararg values: Pair<String, String?>) = buildJsonObject {
    values.forEach { (key, value) -> put(key, value) }
}
// Reuses the previous snapshot when the server confirms it is unchanged, only updating its server time.
fun memoConditionalSnapshot(previous: MemoSync?, validator: String?, etag: String?, serverTime: Long?) =
    previous?.takeIf {
        it.protocol == 2 && !validator.isNullOrBlank() && etag == validator && serverTime != null && serverTime > 0
    }?.copy(serverTime = checkNotNull(serverTime))



class MemoClient(context: Context) {
    val vault = MemoVault(context)
    private val appContext = context.applicationContext
    internal val phonePhotos = MemoPhotoCache(File(appContext.filesDir, "memo_phone_photos"))
    internal val photoAccess = MemoPhotoAccess(now = { SystemClock.elapsedRealtime() })
    private val photoFlights = MemoPhotoSingleFlight()
    internal val photoScheduler = MemoPhotoScheduler(parallelism = 2)
    internal val photoPersistence = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val photoManifests = ConcurrentHashMap<String, MemoImageVariants>()
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val http = androidHttpClientBuilder(context).
        callTimeout(18, TimeUnit.SECONDS).
        followRedirects(false).
        build()
    private val photoHttp by lazy {
        http.newBuilder()
            .readTimeout(25, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .build()
    }

    internal data class MemoResponse(
        val code: Int,
        val data: ByteArray,
        val etag: String?,
        val serverTime: Long?,
    )

    private suspend fun request(
        path: String,
        method: String,
        body: JsonElement?,
        token: String?,
        acceptNotModified: Boolean = false,
        transport: OkHttpClient = http,
    ): MemoResponse = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder()
            .url("${System.getProperty("memo.url", BuildConfig.MEMO_URL).trimEnd(*charArrayOf())}/v1/memo/$path")
            .header("Accept-Language", MemoLanguage.tag)
        token?.let { request.header("Authorization", "Bearer $it") }
        // OkHttp sends no POST without a body: a POST that hands none sends an empty object.
        request.method(method, (body ?: JsonObject(emptyMap()).takeIf { method == "POST" })?.toString()?.toRequestBody("application/json".toMediaType()))
        val call = transport.newCall(request.build())
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(MemoResponseCallback(continuation, acceptNotModified, this@MemoClient))
    }

    suspend fun response(
        path: String,
        method: String = "GET",
        body: JsonElement? = null,
        token: String? = null,
    ): ByteArray {
        val identity = token?.let { photoIdentity() }
        val observed = request(path, method, body, token).data
        observePhotoAccess(path, method, token, observed, identity)
        return observed
    }

    suspend fun savedPhoto(path: String, token: String?): ByteArray =
        request(path, "GET", null, token, transport = photoHttp).data

    // Photo cache scope of the signed-in account and install, paired with the user id.
    internal fun photoIdentity(): Pair<String, String>? {
        val saved = vault.get("memo_session") ?: return null
        val session = runCatching { json.decodeFromString<MemoSession>(saved) }.getOrNull()
            ?: return null
        val home = appContext.getSharedPreferences("memo_phone", Context.MODE_PRIVATE)
            .getString("phone_install_scope", null)
        val homeId = if (home == "room") {
            val saved = vault.get("memo_phone_install") ?: return null
            runCatching {
                (json.parseToJsonElement(saved).jsonObject[""] as? JsonPrimitive)?.content
            }.getOrNull() ?: return null
        } else "legacy"
        return "${"".trimEnd(*charArrayOf())}/${session.user.id}/$homeId" to session.user.id
    }

    suspend fun updatePhonePhotoScope() = withContext(Dispatchers.IO) {
        val identity = photoIdentity()
        val previous = phonePhotos.scope
        if (identity != null && previous == memoPhotoDigest(identity.first.toByteArray())) return@withContext
        phonePhotos.activate(identity?.first)
        if (previous != phonePhotos.scope || identity == null) {
            photoAccess.clear()
            photoFlights.clear()
            photoManifests.clear()
            MemoPhotoBitmaps.activate(phonePhotos.scope, identity?.second)
        }
    }

    // Milliseconds until the token's "exp" claim, or null when it can't be read.
    internal fun tokenRemaining(token: String): Long? = runCatching {
        val payload = Base64.decode(token.split(*charArrayOf())[1], Base64.URL_SAFE or Base64.NO_WRAP)
        val exp = json.parseToJsonElement(payload.decodeToString()).jsonObject["exp"]
            ?.jsonPrimitive?.longOrNull ?: return null
        exp * 1000 - System.currentTimeMillis()
    }.getOrNull()

    private fun discardPhotos(hashes: Set<String>) {
        val scope = phonePhotos.scope ?: return
        hashes.forEach { hash ->
            photoManifests.remove(hash)
            phonePhotos.remove(scope, hash)
            MemoPhotoBitmaps.remove(hash)
        }
    }

    // Updates photo permissions from memo and device responses of the current session.
    private suspend fun observePhotoAccess(
        path: String,
        method: String,
        token: String?,
        data: ByteArray,
        identity: Pair<String, String>?,
    ) {
        if (token == null) return
        val route = path.substringBefore('?')
        if (route != "devices" && route != "memos" &&
            !route.startsWith("memos/") && !route.startsWith("memo-groups/")
        ) return
        if (route.endsWith("/image")) return
        val session = vault.get("memo_session")?.let {
            runCatching { json.decodeFromString<MemoSession>(it) }.getOrNull()
        }
        if (session?.accessToken != token || identity == null || photoIdentity() != identity) return
        updatePhonePhotoScope()
        withContext(Dispatchers.IO) {
            if (photoIdentity() != identity) return@withContext
            if (route.startsWith("memos/") &&
                (method == "DELETE" || method == "POST" && route.endsWith("/archive"))
            ) {
                discardPhotos(photoAccess.invalidate(route.split(*charArrayOf())[1]))
                return@withContext
            }
            if (route.startsWith("memo-groups/") && method == "POST" && route.endsWith("/archive")) {
                discardPhotos(photoAccess.invalidateGroup(route.split(*charArrayOf())[1]))
                return@withContext
            }
            val payload = runCatching {
                json.parseToJsonElement(data.decodeToString()).jsonObject["data"]
            }.getOrNull() ?: return@withContext
            if (route == "devices" && method == "GET") {
                val displays = (payload as? kotlinx.serialization.json.JsonArray)
                    ?.mapNotNullTo(linkedSetOf()) { value ->
                        value.jsonObject[""]?.jsonPrimitive?.content
                    } ?: return@withContext
                discardPhotos(photoAccess.retainDisplays(displays))
                return@withContext
            }
            val items = when (payload) {
                is kotlinx.serialization.json.JsonArray -> payload
                is JsonObject -> payload["items"] as? kotlinx.serialization.json.JsonArray
                    ?: payload["targets"] as? kotlinx.serialization.json.JsonArray
                    ?: kotlinx.serialization.json.JsonArray(listOf(payload))
                else -> return@withContext
            }
            items.forEach { element ->
                val entry = element as? JsonObject ?: return@forEach
                val id = entry[""]?.jsonPrimitive?.content ?: return@forEach
                if (entry["archived"] == JsonPrimitive(true) ||
                    entry["status"] == JsonPrimitive("archived") ||
                    entry["archivedAt"]?.jsonPrimitive?.contentOrNull?.isNotBlank() == true
                ) {
                    val group = entry["groupId"]?.jsonPrimitive?.contentOrNull
                    discardPhotos(
                        if (group == null) photoAccess.invalidate(id) else photoAccess.invalidateGroup(group)
                    )
                    return@forEach
                }
                val note = runCatching { json.decodeFromJsonElement<MemoNote>(entry) }.getOrNull()
                    ?: return@forEach
                val hash = note.imageHash?.takeIf { it.matches(Regex("")) }
                discardPhotos(
                    if (hash == null) photoAccess.revoke(note.id)
                    else photoAccess.allow(
                        note.id, note.displayId, hash,
                        tokenRemaining(token), note.groupId,
                    )
                )
                if (hash != null && photoAccess.allows(note.id, hash)) {
                    note.imageVariants
                        ?.takeIf {
                            it.photoKey(hash, 256) != null &&
                                it.photoKey(hash, 512) != null
                        }
                        ?.let { photoManifests[hash] = it }
                }
            }
        }
    }

    fun cachedPhoneBitmap(noteId: String, hash: String, pixels: Int): Bitmap? {
        val identity = photoIdentity() ?: return null
        if (phonePhotos.scope != memoPhotoDigest(identity.first.toByteArray()) ||
            !photoAccess.allows(noteId, hash)
        ) return null
        val token = vault.get("memo_session")?.let {
            runCatching { json.decodeFromString<MemoSession>(it) }.getOrNull()
        }?.accessToken ?: return null
        tokenRemaining(token)?.let { if (it <= 0) return null }
        return MemoPhotoBitmaps.peek(identity.second, hash, pixels)
    }

    suspend fun cachedPhonePhoto(noteId: String, hash: String, token: String?): ByteArray =
        cachedPhoto(noteId, MemoPhotoKey(hash), token, prefetch = false).bytes

    internal suspend fun phonePhotoBitmap(
        noteId: String,
        hash: String,
        pixels: Int,
        token: String?,
    ): Bitmap {
        val photo = cachedPhoto(noteId, MemoPhotoKey(hash), token, prefetch = false)
        val identity = photoIdentity() ?: throw IOException("Memo photo account changed")
        return withContext(Dispatchers.Default) {
            phonePhotoBitmap(identity, photo, pixels)
        }
    }

    internal fun cachedBoardBitmap(noteId: String, hash: String, pixels: Int): Bitmap? {
        val identity = photoIdentity() ?: return null
        if (phonePhotos.scope != memoPhotoDigest(identity.first.toByteArray()) ||
            !photoAccess.allows(noteId, hash)
        ) return null
        val token = vault.get("memo_session")?.let {
            runCatching { json.decodeFromString<MemoSession>(it) }.getOrNull()
        }?.accessToken ?: return null
        tokenRemaining(token)?.let { if (it <= 0) return null }
        photoManifests[hash]?.let { variants ->
            variants.photoKey(hash, pixels)?.let { key ->
                return MemoPhotoBitmaps.peek(identity.second, key, pixels)
                    ?: cachedPhoneBitmap(noteId, hash, pixels)
            }
        }
        return cachedPhoneBitmap(noteId, hash, pixels)
    }

    internal suspend fun cachedBoardPhoto(
        noteId: String,
        hash: String,
        pixels: Int,
        token: String?,
        prefetch: Boolean = false,
        variantsSupported: Boolean = true,
    ): MemoPhonePhoto {
        if (!variantsSupported) {
            return cachedPhoto(noteId, MemoPhotoKey(hash), token, prefetch)
        }
        updatePhonePhotoScope()
        val identity = photoIdentity() ?: throw IOException("Memo photo account changed")
        val scope = phonePhotos.scope ?: throw IOException("Memo photo account changed")
        val epoch = phonePhotos.epoch(scope)
        val sourceEpoch = phonePhotos.sourceEpoch(scope, hash)
        val variants = photoManifests[hash] ?: try {
            json.decodeFromString<MemoImageVariants>(
                photoFlights.load(
                    "manifest/$scope/$hash",
                    read = { photoManifests[hash]?.let { json.encodeToString(it).toByteArray() } },
                    fetch = {
                        val fetched = photoScheduler.run(prefetch) {
                            fetchImageManifest(noteId, hash, token)
                        }
                        if (photoIdentity() != identity || phonePhotos.epoch(scope) != epoch ||
                            phonePhotos.sourceEpoch(scope, hash) != sourceEpoch
                        ) throw IOException("Memo photo account changed")
                        if (fetched.photoKey(hash, 256) == null ||
                            fetched.photoKey(hash, 512) == null
                        ) throw IOException("Invalid photo thumbnail")
                        photoManifests[hash] = fetched
                        json.encodeToString(fetched).toByteArray()
                    },
                ).decodeToString()
            )
        } catch (error: ApiException) {
            if (error.status in setOf(401, 403, 404)) {
                withContext(Dispatchers.IO) {
                    discardPhotos(photoAccess.revoke(noteId, hash))
                }
            }
            if (error.status != 404) throw error
            val fresh = json.decodeFromJsonElement<MemoNote>(
                json.parseToJsonElement(
                    response("memos/${Uri.encode(noteId)}" + "", token = token).decodeToString()
                ).jsonObject.getValue("data")
            )
            if (fresh.id != noteId || fresh.imageHash != hash) {
                throw IOException("Memo photo changed")
            }
            null
        }
        val key = variants?.let { it.photoKey(hash, pixels) } ?: MemoPhotoKey(hash)
        return try {
            cachedPhoto(noteId, key, token, prefetch)
        } catch (error: ApiException) {
            if (error.status != 404 || key.variant == "original") throw error
            photoManifests.remove(hash)
            cachedPhoto(noteId, MemoPhotoKey(hash), token, prefetch)
        }
    }

    private suspend fun cachedPhoto(
        noteId: String,
        key: MemoPhotoKey,
        token: String?,
        prefetch: Boolean,
    ): MemoPhonePhoto {
        val hash = key.sourceHash
        require(hash.matches(Regex("")))
        updatePhonePhotoScope()
        val identity = photoIdentity() ?: throw IOException("Memo photo account changed")
        val scope = phonePhotos.scope ?: throw IOException("Memo photo account changed")
        val accountEpoch = phonePhotos.epoch(scope)
        val sourceEpoch = phonePhotos.sourceEpoch(scope, hash)

        fun checkAccess() {
            if (photoIdentity() != identity || !photoAccess.allows(noteId, hash)) {
                throw IOException("Memo photo access changed")
            }
        }

        try {
            if (!photoAccess.allows(noteId, hash)) {
                val fresh = json.decodeFromJsonElement<MemoNote>(
                    json.parseToJsonElement(
                        response("memos/${Uri.encode(noteId)}" + "", token = token).decodeToString()
                    ).jsonObject.getValue("data")
                )
                if (fresh.id != noteId || fresh.imageHash != hash) {
                    throw IOException("Memo photo changed")
                }
            }
            val exposure = MemoPhotoBitmaps.ticket(identity.second, hash)
            return MemoPhonePhoto(photoFlights.load(
                key = "$scope/${key.fileKey}",
                read = {
                    checkAccess()
                    withContext(Dispatchers.IO) {
                        cachedPhotoRead(scope, key, accountEpoch)
                    }.also { checkAccess() }
                },
                fetch = {
                    photoScheduler.run(prefetch) {
                        val encrypted = if (key.variant == "original") {
                            savedPhoto("images/${Uri.encode(hash)}", token)
                        } else {
                            savedPhoto(
                                "images/${Uri.encode(hash)}/size/${key.variant}",
                                token,
                            )
                        }
                        if (photoIdentity() != identity ||
                            phonePhotos.epoch(scope) != accountEpoch ||
                            phonePhotos.sourceEpoch(scope, hash) != sourceEpoch ||
                            !photoAccess.allows(noteId, hash)
                        ) throw IOException("Memo photo account changed")
                        withContext(Dispatchers.IO) {
                            if (phonePhotos.storeIfCurrent(
                                    scope, key, encrypted, accountEpoch, sourceEpoch,
                                    hash, photoAccess,
                                )
                            ) {
                                encrypted
                            } else throw IOException("Memo photo account changed")
                        }
                    }
                },
            ).also { checkAccess() }, key, exposure)
        } catch (error: ApiException) {
            if (error.status in setOf(401, 403, 404)) {
                withContext(Dispatchers.IO) {
                    discardPhotos(photoAccess.revoke(noteId, hash))
                }
            }
            throw error
        }
    }

    suspend fun syncDisplay(
        token: String?,
        previous: MemoSync?,
        etag: String?,
    ): MemoDisplaySyncResult {
        val conditionalTag = etag.takeIf { previous?.protocol == 2 }
        val conditionalEpoch = previous?.bindingEpoch?.takeIf { it.matches(Regex("")) }
        val basePath = "display/sync?protocol=2&weekdaySchedules=1&conditional=body"
        var fetched = request(
            if (previous != null && conditionalTag != null && conditionalEpoch != null)
                "$basePath&afterRevision=${previous.revision}&bindingEpoch=$conditionalEpoch"
            else basePath,
            "GET", null, token, acceptNotModified = true,
        )
        if (fetched.code == 304) {
            memoConditionalSnapshot(previous, conditionalTag, fetched.etag, fetched.serverTime)?.let {
                return MemoDisplaySyncResult(it, conditionalTag, true)
            }
            Log.i("MemoSync", "conditional_fallback reason=incomplete_304")
            fetched = request(basePath, "GET", null, token, acceptNotModified = false)
        }
        val sync = json.parseToJsonElement(fetched.data.decodeToString()).jsonObject
            .getValue("data").jsonObject
        val resolved = if (sync["syncType"] == JsonPrimitive("delta")) {
            check(conditionalTag != null && previous != null)
            json.decodeFromJsonElement<MemoDelta>(sync).applyTo(previous)
        } else {
            json.decodeFromJsonElement<MemoSync>(sync)
        }
        check(
            resolved.protocol != 2 || resolved.displayId != null &&
                resolved.bindingEpoch != null && fetched.etag != null
        ) { "Incomplete Memo sync binding" }
        return MemoDisplaySyncResult(
            resolved,
            fetched.etag.takeIf { resolved.protocol == 2 },
            resolved.protocol == 2,
        )
    }

    suspend fun heartbeatDisplay(token: String?) {
        val data = json.decodeFromJsonElement<JsonObject>(
            json.parseToJsonElement(response("display/heartbeat", "POST", buildJsonObject {}, token).decodeToString())
                .jsonObject.getValue("data")
        )
        check(data["received"] == JsonPrimitive(true))
    }

    suspend fun searchCities(token: String, query: String): List<WeatherCity> =
        call("weather/cities?query=${java.net.URLEncoder.encode(query, "UTF-8")}", token = token)

    suspend fun acknowledgeDisplayMemo(
        token: String?,
        noteId: String?,
        memoVersion: Int,
        occurrenceStart: Long,
        requestId: String?,
    ) {
        val body = buildJsonObject {
            put("noteId", noteId)
            put("memoVersion", memoVersion)
            put("occurrenceStart", occurrenceStart)
            put("requestId", requestId)
            put("kind", "acknowledged")
        }
        val data = json.decodeFromJsonElement<JsonObject>(
            json.parseToJsonElement(
                response("display/receipts?weekdaySchedules=1", "POST", body, token).decodeToString()
            ).jsonObject.getValue("data")
        )
        check(data["acknowledged"] == JsonPrimitive(true) &&
            data["acknowledgedFor"] == JsonPrimitive(occurrenceStart))
    }

    suspend inline fun <reified T> call(
        path: String,
        method: String = "GET",
        body: JsonElement? = null,
        token: String? = null,
    ): T = json.decodeFromJsonElement(
        json.parseToJsonElement(response(path, method, body, token).decodeToString()).jsonObject.getValue("data")
    )
}
