/*
 * A screen's room on the stand-in server: invite links (devices/{id}/invites, one per requestId,
 * live a day; pending, claimed, expired or canceled), and the room's members (the owner and the
 * editors who redeemed an invite). No phone code redeems an invite: redeemInvite stands for
 * another account opening the link.
 */
package app.lorsaza.memo.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RoomState {
    class Invite(val id: String, val room: String, val code: String, val requestId: String, val expiresAt: Long) {
        var state = "pending"
    }
    class Member(val room: String, val account: MemoServer.Account, val grantedAt: Long)

    /** Newest first. */
    val invites = mutableListOf<Invite>()
    val members = mutableListOf<Member>()
}

val MemoServer.rooms: RoomState get() = areas.getOrPut("rooms") { RoomState() } as RoomState

/** Another account opens an invite link: a pending, unexpired invite makes it an editor of the room. */
fun MemoServer.redeemInvite(account: MemoServer.Account, code: String) {
    val invite = rooms.invites.first { it.code == code }
    if (invite.state(this) != "pending") throw MemoServer.Failure(410, "invite_unavailable", "This invitation is no longer available.")
    invite.state = "claimed"
    rooms.members += RoomState.Member(invite.room, account, now())
}

private fun RoomState.Invite.state(server: MemoServer) = if (state == "pending" && expiresAt <= server.now()) "expired" else state

private fun time(millis: Long) = Instant.ofEpochMilli(millis).toString()

fun MemoServer.roomRoutes() {
    // The room of a screen the caller owns.
    fun MemoServer.Call.room(): String {
        val id = params[0]
        if (board.screens.none { it.first == account().id && it.second.text("id") == id }) {
            throw MemoServer.Failure(404, "not_found", "Screen not found.")
        }
        return id
    }
    fun RoomState.Invite.link(): JsonElement = buildJsonObject {
        put("inviteId", id); put("code", code); put("qr", "$url/invite/$code"); put("expiresAt", time(expiresAt))
    }

    route("POST", "devices/{id}/invites") { call ->
        val room = call.room()
        val requestId = call.body.text("requestId")
        (rooms.invites.firstOrNull { it.room == room && it.requestId == requestId }
            ?: RoomState.Invite(id(), room, id().take(10).uppercase(), requestId, now() + 86_400_000L).also { rooms.invites.add(0, it) }
        ).link()
    }
    route("GET", "devices/{id}/invites") { call ->
        val room = call.room()
        JsonArray(rooms.invites.filter { it.room == room }.map {
            buildJsonObject { put("id", it.id); put("state", it.state(this@roomRoutes)); put("expiresAt", time(it.expiresAt)) }
        })
    }
    route("DELETE", "devices/{id}/invites/{invite}") { call ->
        val room = call.room()
        val invite = rooms.invites.firstOrNull { it.room == room && it.id == call.params[1] }
            ?: throw MemoServer.Failure(404, "not_found", "Invitation not found.")
        if (invite.state == "pending") invite.state = "canceled"
        JsonNull
    }
    route("GET", "devices/{id}/members") { call ->
        val room = call.room()
        val owner = call.account()
        JsonArray(listOf(buildJsonObject { put("id", owner.id); put("label", owner.email); put("role", "owner") }) +
            rooms.members.filter { it.room == room }.map {
                buildJsonObject {
                    put("id", it.account.id); put("label", it.account.name ?: it.account.email)
                    put("role", "editor"); put("grantedAt", time(it.grantedAt))
                }
            })
    }
    route("DELETE", "devices/{id}/members/{member}") { call ->
        val room = call.room()
        if (!rooms.members.removeIf { it.room == room && it.account.id == call.params[1] }) {
            throw MemoServer.Failure(404, "not_found", "Member not found.")
        }
        JsonNull
    }
}
