/*
 * The display's sync endpoints: display/sync answers from the memos held for a display (protocol 2,
 * an ETag of binding epoch and revision, 304 when nothing changed, deltas after a known revision),
 * and heartbeat, receipts, wake-session with its event stream (display/wake-events), connection and
 * reset act on the same state. The phone's memo endpoints hold memos for a display with
 * holdDisplayMemo and take them off with dropDisplayMemo.
 */
package app.lorsaza.memo.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** A display as the sync endpoints see it; changes[i] is what revision i + 1 did. */
class SyncedDisplay(val id: String) {
    var epoch = 1
    val memos = linkedMapOf<String, JsonObject>()
    val changes = mutableListOf<JsonObject>()
    var revoked = false
    var lastSeen: Long? = null
    val revision get() = changes.size
}

/** Display id to its sync state, for the displays that pairing created (DisplayRoutes). */
@Suppress("UNCHECKED_CAST")
val MemoServer.syncedDisplays: MutableMap<String, SyncedDisplay>
    get() = areas.getOrPut("displaySync") { mutableMapOf<String, SyncedDisplay>() } as MutableMap<String, SyncedDisplay>

private fun MemoServer.synced(displayId: String) = syncedDisplays.getOrPut(displayId) { SyncedDisplay(displayId) }

/** Holds a memo (a MemoNote object) for a display: a new revision that upserts it. */
fun MemoServer.holdDisplayMemo(displayId: String, memo: JsonObject) {
    val display = synced(displayId)
    val held = JsonObject(memo + ("displayId" to JsonPrimitive(displayId)))
    display.memos[held.text("id")] = held
    display.changes += buildJsonObject { put("type", JsonPrimitive("memo.upsert")); put("target", held) }
}

/** Takes a memo off a display: a new revision that removes it. */
fun MemoServer.dropDisplayMemo(displayId: String, memoId: String) {
    val display = synced(displayId)
    display.memos.remove(memoId)
    display.changes += buildJsonObject { put("type", JsonPrimitive("memo.remove")); put("id", JsonPrimitive(memoId)) }
}

private fun MemoServer.Call.syncedDisplay(server: MemoServer): SyncedDisplay {
    val record = server.display.displays.firstOrNull { it.token == token }
        ?: throw MemoServer.Failure(401, "unauthorized", "Pair this screen again.")
    val display = server.synced(record.id)
    if (display.revoked) throw MemoServer.Failure(401, "device_revoked", "This screen was removed.")
    return display
}

fun MemoServer.displaySyncRoutes() {
    route("GET", "display/sync") { call ->
        val display = call.syncedDisplay(this)
        val epoch = display.epoch.toString()
        call.headers["ETag"] = "\"$epoch-${display.revision}\""
        val after = call.query["afterRevision"]?.toIntOrNull()?.takeIf { call.query["bindingEpoch"] == epoch }
        if (after == display.revision) throw MemoServer.Failure(304, "not_modified", "")
        buildJsonObject {
            put("protocol", JsonPrimitive(2))
            put("displayId", JsonPrimitive(display.id))
            put("bindingEpoch", JsonPrimitive(epoch))
            put("revision", JsonPrimitive(display.revision))
            put("serverTime", JsonPrimitive(now()))
            put("connectionState", JsonPrimitive("connected"))
            if (after != null && after in 0 until display.revision) {
                put("syncType", JsonPrimitive("delta"))
                put("fromRevision", JsonPrimitive(after))
                put("changes", JsonArray(display.changes.drop(after)))
            } else put("memos", JsonArray(display.memos.values.toList()))
        }
    }
    route("POST", "display/heartbeat") { call ->
        call.syncedDisplay(this).lastSeen = now()
        buildJsonObject { put("received", JsonPrimitive(true)) }
    }
    route("POST", "display/receipts") { call ->
        val display = call.syncedDisplay(this)
        val memo = display.memos[call.body.text("noteId")] ?: throw MemoServer.Failure(404, "not_found", "This Memo is gone.")
        if (memo.getValue("version").jsonPrimitive.int != call.body.getValue("memoVersion").jsonPrimitive.int) {
            throw MemoServer.Failure(409, "version_conflict", "This Memo changed.")
        }
        val start = call.body.getValue("occurrenceStart").jsonPrimitive.long
        holdDisplayMemo(display.id, JsonObject(memo + ("acknowledgedFor" to JsonPrimitive(start))))
        buildJsonObject { put("acknowledged", JsonPrimitive(true)); put("acknowledgedFor", JsonPrimitive(start)) }
    }
    val wakeTokens = mutableMapOf<String, SyncedDisplay>()
    route("POST", "display/wake-session") { call ->
        val display = call.syncedDisplay(this)
        buildJsonObject {
            put("transport", JsonPrimitive("sse"))
            put("wakeUrl", JsonPrimitive("$url/v1/memo/display/wake-events"))
            put("wakeToken", JsonPrimitive(id().also { wakeTokens[it] = display }))
            put("headRevision", JsonPrimitive(display.revision))
        }
    }
    // A watermark event for each revision past the caller's Last-Event-ID, as it comes; a comment
    // line each quarter second finds a caller that left.
    stream("display/wake-events") { exchange ->
        val display = wakeTokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return@stream exchange.sendResponseHeaders(401, -1)
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        var told = exchange.requestHeaders.getFirst("Last-Event-ID")?.toIntOrNull() ?: 0
        while (!display.revoked) {
            while (told < display.revision) exchange.responseBody.write("event: watermark\nid: ${++told}\ndata: {\"revision\":$told}\n\n".toByteArray())
            exchange.responseBody.write(":\n".toByteArray())
            exchange.responseBody.flush()
            Thread.sleep(250)
        }
    }
    route("DELETE", "display/connection") { call ->
        call.syncedDisplay(this).revoked = true
        JsonObject(emptyMap())
    }
    route("POST", "display/reset") { call ->
        call.syncedDisplay(this).revoked = true
        buildJsonObject { put("revoked", JsonPrimitive(true)) }
    }
}

