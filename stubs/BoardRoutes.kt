/*
 * The phone board's endpoints on the stand-in server: the account's screens (GET devices), the
 * memo board by pages (GET memos with cursor, status and screen filter), one memo or one memo
 * group, and a memo photo's manifest and bytes. Screens and memos are the shared state other
 * areas add to through addScreen and storeMemo.
 */
package app.lorsaza.memo.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

class BoardState {
    /** Screens as the app reads them (MemoDisplay), with the owning account id. */
    val screens = mutableListOf<Pair<String, JsonObject>>()
    /** Memos (MemoNote fields), newest last. */
    val memos = mutableListOf<JsonObject>()
}

val MemoServer.board: BoardState get() = areas.getOrPut("board") { BoardState() } as BoardState

/** Adds a screen for an account; lastSeenAt tells whether it is online. */
fun MemoServer.addScreen(account: MemoServer.Account, name: String, lastSeenAt: String? = null): JsonObject =
    buildJsonObject {
        put("id", JsonPrimitive(id()))
        put("name", JsonPrimitive(name))
        put("location", JsonPrimitive(name))
        put("timeZone", JsonPrimitive("UTC"))
        put("settingsVersion", JsonPrimitive(1))
        lastSeenAt?.let { put("lastSeenAt", JsonPrimitive(it)) }
    }.also { board.screens += account.id to it }

/** Stores a memo (MemoNote fields); one with the id of a stored memo replaces it. */
fun MemoServer.storeMemo(memo: JsonObject): JsonObject {
    board.memos.removeAll { it["id"] == memo["id"] }
    board.memos += memo
    return memo
}

fun MemoServer.boardRoutes() {
    fun MemoServer.Call.screenIds() = board.screens.filter { it.first == account().id }.map { it.second.text("id") }.toSet()
    fun MemoServer.Call.memo(id: String) =
        board.memos.firstOrNull { it.text("id") == id && it.text("displayId") in screenIds() }
            ?: throw MemoServer.Failure(404, "not_found", "Memo not found.")

    route("GET", "devices") { call -> JsonArray(board.screens.filter { it.first == call.account().id }.map { it.second }) }
    route("GET", "memos") { call ->
        val screens = call.query["screenIds"]?.split(',')?.filter(String::isNotEmpty).orEmpty()
        val status = call.query["status"] ?: "all"
        val mine = call.screenIds()
        val matching = board.memos.asReversed().filter { memo ->
            val on = memo["status"]?.jsonPrimitive?.content != "expired"
            memo.text("displayId") in mine && (screens.isEmpty() || memo.text("displayId") in screens) &&
                (status == "all" || (status == "on") == on)
        }
        val from = call.query["cursor"]?.toInt() ?: 0
        val limit = call.query["limit"]?.toInt() ?: 20
        buildJsonObject {
            put("items", JsonArray(matching.drop(from).take(limit)))
            if (from + limit < matching.size) put("nextCursor", JsonPrimitive("${from + limit}"))
            put("boardFilter", buildJsonObject {
                put("screenIds", JsonArray(screens.map(::JsonPrimitive)))
                put("status", JsonPrimitive(status))
            })
        }
    }
    route("GET", "memos/{id}") { call -> call.memo(call.params[0]) }
    route("GET", "memo-groups/{id}") { call ->
        val targets = board.memos.filter { it["groupId"]?.jsonPrimitive?.content == call.params[0] && it.text("displayId") in call.screenIds() }
        if (targets.isEmpty()) throw MemoServer.Failure(404, "not_found", "Memo group not found.")
        buildJsonObject {
            put("id", JsonPrimitive(call.params[0]))
            put("version", JsonPrimitive(targets.maxOf { it["version"]!!.jsonPrimitive.content.toInt() }))
            put("targets", JsonArray(targets))
        }
    }
    route("GET", "memos/{id}/image-manifest") { call ->
        val memo = call.memo(call.params[0])
        if (memo["imageHash"]?.jsonPrimitive?.content != call.query["hash"]) throw MemoServer.Failure(404, "not_found", "No such image.")
        memo["imageVariants"] as? JsonObject ?: throw MemoServer.Failure(404, "not_found", "No image variants.")
    }
}

/** Serves a memo photo's bytes at images/{hash} and its board sizes at images/{hash}/size/{variant}. */
fun MemoServer.storeImage(hash: String, bytes: ByteArray) {
    raw["images/$hash"] = bytes
    listOf("board256", "board512").forEach { raw["images/$hash/size/$it"] = bytes }
}
