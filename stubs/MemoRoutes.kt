/*
 * The phone editor's endpoints on the stand-in server: a memo sent to one screen or several (a
 * group), a change to a memo or its group at the version the phone read, withdrawal from one
 * screen or all (DELETE, as MemoRemoveFlow calls it), and archiving a memo or a group, which takes it off the
 * board and its screens as withdrawal does. The server refuses an empty memo, a schedule
 * that has already ended and a stale version (409 version_conflict), as the app's requests expect.
 * A photo sent with a memo is kept under the SHA-256 of its bytes (storeImage), and each memo
 * carries the starts of its schedule in the coming week (reminderStarts) on its screen's clock.
 * Where media.private is on, the config offers private photos and media/uploads reserves one.
 */
package app.lorsaza.memo.stubs

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The board's memos (MemoNote fields), with the account that sent them. */
private val MemoServer.memos get() = board.memos

private fun JsonObject.version() = getValue("version").jsonPrimitive.content.toInt()

/** Private photos: whether the config offers them, and the reservations by account and request id. */
class MediaState {
    var private = false
    val uploads = mutableMapOf<String, JsonObject>()
}

val MemoServer.media: MediaState get() = areas.getOrPut("media") { MediaState() } as MediaState

// The schedule's starts from now to a week ahead on the screen's clock, where the phone's reminders ring.
private fun MemoServer.reminderStarts(displayId: String, schedule: JsonObject): JsonArray {
    val zone = ZoneId.of(board.screens.firstOrNull { it.second.text("id") == displayId }?.second?.text("timeZone") ?: "UTC")
    val first = LocalDateTime.parse(schedule.text("startLocal"))
    val until = schedule["until"]?.jsonPrimitive?.content?.let(LocalDate::parse)
    val repeat = schedule["repeat"]?.jsonPrimitive?.content ?: "none"
    val days = mapOf("weekdays" to 1..5, "weekends" to 6..7)[repeat]
    val from = now()
    return JsonArray(generateSequence(0L) { it + 1 }.map { n ->
        when (repeat) {
            "none" -> first.takeIf { n == 0L }
            "weekly" -> first.plusWeeks(n)
            "monthly" -> first.plusMonths(n)
            else -> first.plusDays(n)
        }
    }.takeWhile { it != null && (until == null || !it.toLocalDate().isAfter(until)) && it.atZone(zone).toInstant().toEpochMilli() <= from + 7 * 86_400_000L }
        .filterNotNull().filter { days == null || it.dayOfWeek.value in days }
        .map { it.atZone(zone).toInstant().toEpochMilli() }.filter { it > from }.map(::JsonPrimitive).toList())
}

fun MemoServer.memoRoutes() {
    // Builds the stored memos from a submission, one per screen, checking what the server checks.
    fun MemoServer.Call.written(ids: List<String>, id: (String) -> String, version: Int, groupId: String?, kept: JsonObject? = null): List<JsonObject> {
        val account = account()
        val schedule = body["schedule"]?.jsonObject ?: throw MemoServer.Failure(400, "invalid_request", "schedule is required.")
        // The photo is served for the board and the screens' sync under the SHA-256 of its bytes; an
        // edit that sends none keeps the memo's photo unless it becomes a text memo.
        val imageHash = body["image"]?.let { Base64.getDecoder().decode(it.jsonPrimitive.content) }
            ?.let { bytes -> com.jallador.core.sha256(bytes).also { storeImage(it, bytes) } }
            ?: kept?.get("imageHash")?.takeIf { body.text("type") != "text" && it != JsonNull }?.jsonPrimitive?.content
        if (body.text("text").isBlank() && imageHash == null) throw MemoServer.Failure(400, "memo_empty", "Write something or add a photo.")
        if (!LocalDateTime.parse(schedule.text("endLocal")).isAfter(LocalDateTime.ofEpochSecond(now() / 1000, 0, ZoneOffset.UTC))) {
            throw MemoServer.Failure(400, "schedule_past", "This schedule has already ended.")
        }
        return ids.map { displayId ->
            JsonObject(body.filterKeys { it !in setOf("requestId", "expectedVersion", "displayId", "displayIds", "image") } + mapOf(
                "id" to JsonPrimitive(id(displayId)), "displayId" to JsonPrimitive(displayId), "version" to JsonPrimitive(version),
                "groupId" to (groupId?.let(::JsonPrimitive) ?: JsonNull), "authorId" to JsonPrimitive(account.id),
                "imageHash" to (imageHash?.let(::JsonPrimitive) ?: JsonNull), "reminderStarts" to reminderStarts(displayId, schedule),
            ))
        }
    }
    fun MemoServer.Call.mine(memo: JsonObject) = memo.text("authorId") == account().id
    // The caller's own memo, and the caller's memos of a group, that the path names.
    fun MemoServer.Call.ownMemo() = memos.firstOrNull { it.text("id") == params[0] && mine(it) } ?: throw MemoServer.Failure(404, "not_found", "Memo not found.")
    fun MemoServer.Call.ownGroup(orElse: () -> List<JsonObject> = ::emptyList) =
        memos.filter { it["groupId"]?.jsonPrimitive?.content == params[0] && mine(it) }.ifEmpty(orElse)
            .ifEmpty { throw MemoServer.Failure(404, "not_found", "Memo group not found.") }
    fun MemoServer.Call.expect(version: Int) {
        if (body["expectedVersion"]?.jsonPrimitive?.content?.toInt() != version) {
            throw MemoServer.Failure(409, "version_conflict", "This Memo changed on another phone.")
        }
    }
    // What is sent reaches each screen's sync (DisplaySyncRoutes).
    fun held(saved: List<JsonObject>) = saved.onEach { holdDisplayMemo(it.text("displayId"), it) }
    // Withdrawn memos leave the board and their screens; each screen's board revision goes up.
    fun withdrawn(gone: List<JsonObject>): JsonObject {
        memos.removeAll(gone)
        gone.forEach { dropDisplayMemo(it.text("displayId"), it.text("id")) }
        return buildJsonObject {
            put("removed", JsonPrimitive(true))
            put("removedTargets", JsonArray(gone.map { memo ->
                val revision = (areas["revision"] as? Int ?: 0) + 1
                areas["revision"] = revision
                buildJsonObject { put("displayId", memo["displayId"]!!); put("revision", JsonPrimitive(revision)) }
            }))
        }
    }
    // Archived memos leave the board and their screens as withdrawn ones do.
    fun archived(gone: List<JsonObject>) = JsonObject(withdrawn(gone) + ("archived" to JsonPrimitive(true)))
    fun MemoServer.Call.ids() = body["displayIds"]?.jsonArray?.map { it.jsonPrimitive.content } ?: listOf(body.text("displayId"))

    // A private photo's upload, reserved once per request id from its size and SHA-256, at the data
    // address a local API serves.
    route("POST", "media/uploads") { call ->
        val size = call.body["bytes"]?.jsonPrimitive?.intOrNull
        val digest = call.body.text("sha256")
        if (call.body.text("mime") != "image/jpeg" || size !in 1..8_000_000 || !Regex("[0-9a-f]{64}").matches(digest)) {
            throw MemoServer.Failure(400, "invalid_request", "This photo can't be uploaded.")
        }
        media.uploads.getOrPut("${call.account().id}/${call.body.text("requestId")}") {
            val id = id()
            buildJsonObject {
                put("id", id); put("state", "reserved"); put("mime", "image/jpeg"); put("sha256", digest); put("bytes", size)
                put("upload", buildJsonObject {
                    put("method", "PUT"); put("url", "$url/v1/memo/media/uploads/$id/data?token=${id()}")
                    put("headers", buildJsonObject { put("content-type", "image/jpeg") })
                })
            }
        }
    }
    route("POST", "memos") { call ->
        val ids = call.ids()
        val saved = call.written(ids, { id() }, 1, if (ids.size > 1) id() else null)
        memos += saved
        JsonArray(held(saved))
    }
    route("POST", "memos/{id}") { call ->
        val memo = call.ownMemo()
        call.expect(memo.version())
        val saved = call.written(listOf(memo.text("displayId")), { memo.text("id") }, memo.version() + 1, null, memo)
        memos[memos.indexOf(memo)] = saved[0]
        JsonArray(held(saved))
    }
    route("POST", "memo-groups/{id}") { call ->
        // A memo sent to one screen becomes a group under its own id.
        val group = call.ownGroup { memos.filter { it.text("id") == call.params[0] && call.mine(it) } }
        call.expect(group.maxOf { it.version() })
        val saved = call.written(call.ids(), { screen -> group.firstOrNull { it.text("displayId") == screen }?.text("id") ?: id() }, group.maxOf { it.version() } + 1, call.params[0], group.first())
        memos.removeAll(group)
        group.filter { old -> saved.none { it.text("displayId") == old.text("displayId") } }.forEach { dropDisplayMemo(it.text("displayId"), it.text("id")) }
        memos += saved
        JsonArray(held(saved))
    }
    route("DELETE", "memos/{id}") { call ->
        val memo = call.ownMemo()
        if (call.query["version"]?.toInt() != memo.version()) throw MemoServer.Failure(409, "version_conflict", "This Memo changed.")
        withdrawn(listOf(memo))
    }
    route("DELETE", "memo-groups/{id}") { call ->
        val group = call.ownGroup()
        call.expect(group.maxOf { it.version() })
        withdrawn(group.filter { it.text("displayId") in call.ids() })
    }
    route("POST", "memos/{id}/archive") { call ->
        val memo = call.ownMemo()
        call.expect(memo.version())
        archived(listOf(memo))
    }
    route("POST", "memo-groups/{id}/archive") { call ->
        val group = call.ownGroup()
        call.expect(group.maxOf { it.version() })
        archived(group)
    }
}
