/*
 * The phones linked to a display, and a display's physical replacement, on the stand-in server.
 * A connected display lists its phones, removes one, and adds one by a pairing made with addPhone
 * and a verifier: once a phone claims that code (claimPairing) the display's status poll links it
 * and reads it as confirmed. A replacement: a phone claims a new screen's first code for a room it
 * has (claimReplacement); the screen's confirm answers with the replacement and a preparation
 * token, the screen fetches the room's snapshot and its photos and reports ready, and once the
 * phone commits (commitReplacement) the status carries the room's new connection.
 */
package app.lorsaza.memo.stubs

import com.jallador.core.sha256
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class LinkedPhone(val id: String, val account: MemoServer.Account, val label: String)

class ScreenReplacement(val id: String, val pairing: DisplayPairing, val room: DisplayRecord, val snapshot: JsonObject) {
    val preparationToken = java.util.UUID.randomUUID().toString()
    var confirmed = false
    var ready: JsonObject? = null
    var connection: DisplayRecord? = null
}

class DisplayPhonesState {
    /** Display id to the phones linked to it. */
    val phones = mutableMapOf<String, MutableList<LinkedPhone>>()
    /** An addPhone pairing's id to its display's id. */
    val addPhonePairings = mutableMapOf<String, String>()
    val replacements = mutableListOf<ScreenReplacement>()
}

val MemoServer.displayPhones: DisplayPhonesState get() = areas.getOrPut("displayPhones") { DisplayPhonesState() } as DisplayPhonesState

fun MemoServer.linkPhone(displayId: String, account: MemoServer.Account, label: String) =
    LinkedPhone(id(), account, label).also { displayPhones.phones.getOrPut(displayId) { mutableListOf() } += it }

/**
 * A phone's claim of a new screen's code to take over room; memos are the room's memos (MemoNote
 * objects) and photos their images by hash, which the screen downloads while it prepares.
 */
fun MemoServer.claimReplacement(code: String, owner: MemoServer.Account, room: DisplayRecord, memos: List<JsonObject>, photos: Map<String, ByteArray>): ScreenReplacement {
    val pairing = claimPairing(code, owner, "Ana's phone", room.name)
    val snapshot = buildJsonObject {
        put("revision", memos.size); put("serverTime", now()); put("protocol", 2); put("displayId", room.id); put("settingsVersion", 1)
        put("memos", JsonArray(memos.map { JsonObject(it + ("displayId" to JsonPrimitive(room.id))) }))
    }
    val replacement = ScreenReplacement(id(), pairing, room, snapshot)
    memos.forEach { memo ->
        val hash = (memo["imageHash"] as? JsonPrimitive)?.content ?: return@forEach
        raw["display/replacements/${replacement.id}/memos/${memo.text("id")}/image"] = photos.getValue(hash)
    }
    displayPhones.replacements += replacement
    return replacement
}

/** The phone commits a replacement the screen reported ready: the room gets the screen's new token. */
fun MemoServer.commitReplacement(replacement: ScreenReplacement) = synchronized(this) {
    checkNotNull(replacement.ready)
    val room = replacement.room
    val record = DisplayRecord(room.id, id(), room.ownerId, room.name, room.location, room.timeZone)
    display.displays.remove(room)
    display.displays += record
    replacement.connection = record
}

/** What status answers for an addPhone pairing or a replacement's, or null for a first pairing. */
internal fun MemoServer.pairingStatus(pairing: DisplayPairing): JsonObject? {
    displayPhones.addPhonePairings[pairing.id]?.let { displayId ->
        val owner = pairing.owner ?: return buildJsonObject { put("confirmed", false) }
        val phones = displayPhones.phones.getOrPut(displayId) { mutableListOf() }
        val phone = phones.firstOrNull { it.account == owner } ?: linkPhone(displayId, owner, pairing.phoneLabel.orEmpty())
        display.pairings -= pairing
        return buildJsonObject { put("owner", owner.email); put("phone", phone.json()); put("confirmed", true) }
    }
    val replacement = displayPhones.replacements.firstOrNull { it.pairing === pairing } ?: return null
    return buildJsonObject {
        put("owner", pairing.owner?.email)
        put("phone", buildJsonObject { put("label", pairing.phoneLabel) })
        put("roomName", replacement.room.name)
        put("roomTimeZone", replacement.room.timeZone)
        put("replacement", true)
        put("replacementId", replacement.id)
        put("room", replacement.room.json())
        put("currentRevision", replacement.snapshot.getValue("revision"))
        put("currentSettingsVersion", 1)
        val connection = replacement.connection
        put("committed", connection != null)
        put("state", if (connection != null) "committed" else if (replacement.ready != null) "ready_to_commit" else "preparing_snapshot")
        if (connection != null) {
            put("token", connection.token)
            put("display", connection.json())
        }
    }
}

/** The screen's confirm of a code claimed for a replacement: the pairing stays for its status. */
internal fun MemoServer.replacementConfirm(pairing: DisplayPairing): JsonObject? {
    val replacement = displayPhones.replacements.firstOrNull { it.pairing === pairing } ?: return null
    replacement.confirmed = true
    return buildJsonObject {
        put("replacement", true)
        put("replacementId", replacement.id)
        put("preparationToken", replacement.preparationToken)
        put("room", replacement.room.json())
    }
}

/** An addPhone pairing of the display the token names; its verifier stands for the challenge. */
internal fun MemoServer.addPhonePairing(call: MemoServer.Call): JsonElement {
    val record = connected(call)
    val verifier = call.body.text("verifier")
    val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
    val pairing = DisplayPairing(id(), (10_000_000..99_999_999).random().toString(), challenge, JsonObject(emptyMap()), now() + 10 * 60_000)
    display.pairings += pairing
    displayPhones.addPhonePairings[pairing.id] = record.id
    return buildJsonObject {
        put("id", pairing.id)
        put("code", pairing.code)
        put("qr", "lorsaza-memo://pair/${pairing.code}")
        put("expiresAt", java.time.Instant.ofEpochMilli(pairing.expiresAt).toString())
    }
}

private fun MemoServer.connected(call: MemoServer.Call) =
    display.displays.firstOrNull { it.token == call.token } ?: throw MemoServer.Failure(401, "device_revoked", "This screen is no longer connected.")

private fun DisplayRecord.json() = buildJsonObject { put("id", id); put("name", name); put("location", location); put("timeZone", timeZone) }

private fun LinkedPhone.json() = buildJsonObject { put("id", id); put("label", label); put("displayName", account.name); put("platform", "android") }

fun MemoServer.displayPhonesRoutes() {
    fun replacement(call: MemoServer.Call) = displayPhones.replacements.firstOrNull { it.id == call.params[0] && it.preparationToken == call.token }
        ?: throw MemoServer.Failure(401, "device_revoked", "This replacement is gone.")
    route("GET", "display/phones") { call -> JsonArray(displayPhones.phones[connected(call).id].orEmpty().map { it.json() }) }
    route("DELETE", "display/phones/{id}") { call ->
        val phones = displayPhones.phones[connected(call).id].orEmpty().toMutableList()
        if (!phones.removeIf { it.id == call.params[0] }) throw MemoServer.Failure(404, "phone_not_found", "This phone is not connected.")
        displayPhones.phones[connected(call).id] = phones
        buildJsonObject { put("removed", true) }
    }
    route("GET", "display/replacements/{id}/snapshot") { call ->
        val replacement = replacement(call)
        val revision = replacement.snapshot.getValue("revision")
        buildJsonObject {
            put("replacementId", replacement.id)
            put("readinessVersion", 1)
            put("snapshotRevision", revision)
            put("settingsVersion", 1)
            put("manifestHash", sha256(replacement.snapshot.toString().toByteArray()))
            put("requiredMediaHashes", JsonArray((replacement.snapshot.getValue("memos") as JsonArray).mapNotNull { (it as JsonObject)["imageHash"] }))
            put("snapshot", replacement.snapshot)
            put("restoration", buildJsonObject { put("throughRevision", revision) })
        }
    }
    route("POST", "display/replacements/{id}/ready") { call ->
        val replacement = replacement(call)
        replacement.ready = call.body
        buildJsonObject { put("state", "ready_to_commit") }
    }
}
