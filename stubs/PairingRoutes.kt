/*
 * The phone's pairing and screen care on the stand-in server. A phone claims the code a display
 * shows (POST pairings, through claimPairing) or lets go of its claim; when the display confirms,
 * joinScreen adds the screen to the account's devices (or puts it back, for a screen paired again).
 * Screens are changed with PATCH devices/{id} against their settingsVersion, and deleted. A room
 * moves to a new screen through a replacement: made for the screen's current binding, claimed with
 * the new screen's code, ready once that screen confirms, then committed (the room's binding
 * changes) or cancelled.
 */
package app.lorsaza.memo.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Replacement(val id: String, val displayId: String, val ownerId: String, val binding: String, val expiresAt: Long) {
    var state = "preparing"
    var committed = false
    var pairing: DisplayPairing? = null
}

val MemoServer.replacements: MutableList<Replacement>
    get() = areas.getOrPut("replacements") { mutableListOf<Replacement>() } as MutableList<Replacement>

/** A display's confirmed pairing: a replacement's new screen makes it ready, any other joins the owner's devices. */
fun MemoServer.joinScreen(pairing: DisplayPairing, record: DisplayRecord) {
    replacements.firstOrNull { it.pairing === pairing }?.let { it.state = "ready_to_commit"; return }
    board.screens.removeAll { it.second.text("id") == record.id }
    board.screens += record.ownerId to buildJsonObject {
        put("id", record.id); put("name", record.name); put("location", record.location)
        put("timeZone", record.timeZone); put("settingsVersion", 1); put("bindingEpoch", id())
        put("lastSeenAt", java.time.Instant.ofEpochMilli(now()).toString())
    }
}

fun MemoServer.pairingRoutes() {
    fun MemoServer.Call.screen(id: String) = board.screens.firstOrNull { it.first == account().id && it.second.text("id") == id }
        ?: throw MemoServer.Failure(404, "device_not_found", "This screen is no longer connected.")
    fun MemoServer.Call.replacement() = replacements.firstOrNull { it.id == params[0] && it.ownerId == account().id }
        ?: throw MemoServer.Failure(404, "replacement_not_found", "This replacement is gone.")
    fun Replacement.json(): JsonElement = buildJsonObject {
        put("replacementId", id); put("displayId", displayId); put("state", state); put("committed", committed)
        put("expiresAt", java.time.Instant.ofEpochMilli(expiresAt).toString())
        put("bindingEpoch", board.screens.firstOrNull { it.second.text("id") == displayId }?.second?.text("bindingEpoch") ?: binding)
        put("requiredMediaCount", board.memos.count { it.text("displayId") == displayId && it["imageHash"] != null })
        put("canCancel", !committed && state != "cancelled")
    }

    route("POST", "pairings") { call ->
        val account = call.account()
        val pairing = claimPairing(call.body.text("code"), account, account.name ?: account.email)
        pairing.displayId = (call.body["displayId"] as? JsonPrimitive)?.contentOrNull ?: id()
        buildJsonObject {
            put("id", pairing.id)
            put("name", pairing.roomName ?: (pairing.settings["name"] as? JsonPrimitive)?.content.orEmpty())
            put("timeZone", (pairing.settings["timeZone"] as? JsonPrimitive)?.content.orEmpty())
            put("expiresAt", java.time.Instant.ofEpochMilli(pairing.expiresAt).toString())
            put("displayId", pairing.displayId)
        }
    }
    route("POST", "pairings/{id}/cancel") { call ->
        val pairing = display.pairings.firstOrNull { it.id == call.params[0] && it.owner?.id == call.account().id }
            ?: throw MemoServer.Failure(404, "pairing_not_found", "This pairing is gone.")
        pairing.owner = null; pairing.phoneLabel = null; pairing.displayId = null
        buildJsonObject { put("cancelled", true) }
    }
    route("PATCH", "devices/{id}") { call ->
        val entry = call.screen(call.params[0])
        val version = entry.second["settingsVersion"]?.jsonPrimitive?.intOrNull ?: 0
        if (call.body["expectedVersion"]?.jsonPrimitive?.intOrNull != version) {
            throw MemoServer.Failure(409, "version_conflict", "This screen was changed elsewhere. Check it and try again.")
        }
        val changes = call.body.filterKeys { it in setOf("name", "timeZone", "ownerMuted", "ownerMutePhoneTimeZone") }
        val updated = JsonObject(entry.second + changes + ("settingsVersion" to JsonPrimitive(version + 1)))
        board.screens[board.screens.indexOf(entry)] = entry.first to updated
        updated
    }
    route("DELETE", "devices/{id}") { call ->
        board.screens.remove(call.screen(call.params[0]))
        buildJsonObject { put("deleted", true) }
    }
    route("POST", "replacements") { call ->
        val screen = call.screen(call.body.text("displayId")).second
        if (screen.text("bindingEpoch") != call.body.text("binding")) {
            throw MemoServer.Failure(409, "binding_conflict", "This screen changed. Refresh your devices.")
        }
        Replacement(id(), screen.text("id"), call.account().id, screen.text("bindingEpoch"), now() + 30 * 60_000)
            .also { replacements += it }.json()
    }
    route("GET", "replacements/{id}") { call -> call.replacement().json() }
    route("POST", "replacements/{id}/claim") { call ->
        val replacement = call.replacement()
        val account = call.account()
        replacement.pairing = claimPairing(call.body.text("pairingCode"), account, account.name ?: account.email)
        replacement.state = "awaiting_confirmation"
        replacement.json()
    }
    route("POST", "replacements/{id}/commit") { call ->
        val replacement = call.replacement()
        if (replacement.state != "ready_to_commit") throw MemoServer.Failure(409, "replacement_not_ready", "The new screen isn't ready yet.")
        val entry = call.screen(replacement.displayId)
        board.screens[board.screens.indexOf(entry)] = entry.first to JsonObject(entry.second + ("bindingEpoch" to JsonPrimitive(id())))
        replacement.committed = true
        replacement.state = "completed"
        replacement.json()
    }
    route("POST", "replacements/{id}/cancel") { call ->
        val replacement = call.replacement()
        replacement.pairing?.let { it.owner = null; it.phoneLabel = null }
        replacement.state = "cancelled"
        replacement.json()
    }
}
