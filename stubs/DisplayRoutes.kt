/*
 * The display's first pairing on the stand-in server. A display without a connection asks for a
 * code with a challenge (the SHA-256 of its secret verifier) and its settings; the code lives ten
 * minutes. A phone claims it by code (claimPairing, for the phone's pairing endpoint); the display
 * sees the claim through status and confirms it, which creates the display and its token, or
 * cancels it. Every display call after creation proves itself with the verifier.
 */
package app.lorsaza.memo.stubs

import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DisplayPairing(val id: String, val code: String, val challenge: String, val settings: JsonObject, val expiresAt: Long) {
    var owner: MemoServer.Account? = null
    var phoneLabel: String? = null
    var roomName: String? = null
    var displayId: String? = null
}

class DisplayRecord(val id: String, val token: String, val ownerId: String, val name: String, val location: String, val timeZone: String)

class DisplayState {
    val pairings = mutableListOf<DisplayPairing>()
    val displays = mutableListOf<DisplayRecord>()
}

val MemoServer.display: DisplayState get() = areas.getOrPut("display") { DisplayState() } as DisplayState

/** A phone's claim of the code a display shows; the display then sees the owner and the phone. */
fun MemoServer.claimPairing(code: String, owner: MemoServer.Account, phoneLabel: String, roomName: String? = null): DisplayPairing = synchronized(this) {
    val pairing = display.pairings.firstOrNull { it.code == code.filter(Char::isDigit) }
        ?: throw MemoServer.Failure(404, "pairing_not_found", "No screen shows this code.")
    if (pairing.expiresAt <= now()) throw MemoServer.Failure(410, "pairing_expired", "This code expired.")
    if (pairing.owner != null) throw MemoServer.Failure(409, "pairing_claimed", "This code is already used.")
    pairing.owner = owner
    pairing.phoneLabel = phoneLabel
    pairing.roomName = roomName
    return pairing
}

fun MemoServer.displayRoutes() {
    fun verified(call: MemoServer.Call): DisplayPairing {
        val pairing = display.pairings.firstOrNull { it.id == call.params[0] }
            ?: throw MemoServer.Failure(404, "pairing_not_found", "This code is gone.")
        val proof = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(call.body.text("verifier").toByteArray()))
        if (proof != pairing.challenge) throw MemoServer.Failure(403, "pairing_forbidden", "This code belongs to another screen.")
        if (pairing.expiresAt <= now()) throw MemoServer.Failure(410, "pairing_expired", "This code expired.")
        return pairing
    }
    route("POST", "display/pairings") { call ->
        if (call.body["addPhone"] != null) return@route addPhonePairing(call)
        val pairing = DisplayPairing(
            id(), (10_000_000..99_999_999).random().toString(), call.body.text("challenge"),
            call.body["settings"] as? JsonObject ?: JsonObject(emptyMap()), now() + 10 * 60_000,
        )
        display.pairings += pairing
        buildJsonObject {
            put("id", pairing.id)
            put("code", pairing.code)
            put("qr", "lorsaza-memo://pair?code=${pairing.code}")
            put("expiresAt", java.time.Instant.ofEpochMilli(pairing.expiresAt).toString())
        }
    }
    route("POST", "display/pairings/{id}/status") { call ->
        val pairing = verified(call)
        pairingStatus(pairing)?.let { return@route it }
        buildJsonObject {
            put("owner", pairing.owner?.let { it.name ?: it.email })
            pairing.phoneLabel?.let { put("phone", buildJsonObject { put("label", it) }) }
            put("roomName", pairing.roomName)
            put("replacement", false)
        }
    }
    route("POST", "display/pairings/{id}/confirm") { call ->
        val pairing = verified(call)
        val owner = pairing.owner ?: throw MemoServer.Failure(409, "pairing_unclaimed", "No phone claimed this code yet.")
        replacementConfirm(pairing)?.let { return@route it }
        val settings = pairing.settings
        fun setting(name: String) = (settings[name] as? JsonPrimitive)?.content.orEmpty()
        val record = DisplayRecord(pairing.displayId ?: id(), id(), owner.id, pairing.roomName ?: setting("name"), setting("location"), setting("timeZone"))
        display.displays += record
        joinScreen(pairing, record)
        display.pairings -= pairing
        buildJsonObject {
            put("token", record.token)
            put("display", buildJsonObject {
                put("id", record.id)
                put("name", record.name)
                put("location", record.location)
                put("timeZone", record.timeZone)
            })
        }
    }
    route("POST", "display/pairings/{id}/cancel") { call ->
        display.pairings -= verified(call)
        buildJsonObject { put("cancelled", true) }
    }
}
