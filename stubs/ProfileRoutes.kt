/*
 * The server's account side: the profile (display name and avatar, each change checked against the
 * version the app read), account deletion from a verified code's proof with its receipt and the
 * receipt's later status, and feedback.
 */
package app.lorsaza.memo.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ProfileState {
    class Receipt(val requestId: String, val receiptId: String, val statusToken: String, var status: String)

    /** Profile versions and avatar data URLs by account id. */
    val versions = mutableMapOf<String, Int>()
    val avatars = mutableMapOf<String, String>()
    val receipts = mutableMapOf<String, Receipt>()
    /** Feedback messages as (account id, message), by request id. */
    val feedback = mutableMapOf<String, Pair<String, String>>()
}

val MemoServer.profiles: ProfileState get() = areas.getOrPut("profile") { ProfileState() } as ProfileState

/** Another device changed the profile: the version the app holds is no longer current. */
fun MemoServer.touchProfile(account: MemoServer.Account) {
    profiles.versions[account.id] = version(account) + 1
}

/** Deletions are carried out later; this finishes the pending ones. */
fun MemoServer.finishDeletions() = profiles.receipts.values.forEach { it.status = "complete" }

private fun MemoServer.version(account: MemoServer.Account): Int = profiles.versions.getOrPut(account.id) { 1 }

fun MemoServer.profileOf(account: MemoServer.Account): JsonElement = buildJsonObject {
    put("profileId", account.id); put("email", account.email)
    put("displayName", account.name); put("version", version(account))
    put("avatarPath", profiles.avatars[account.id]?.let { "profile/avatar/${account.id}" })
}

/** A deletion code's proof; it expires with the code's ten minutes. */
fun MemoServer.deletionProof(challenge: AuthState.Challenge): JsonElement {
    val proof = id()
    auth.proofs[proof] = AuthState.Proof("confirm_deletion", challenge.email, challenge.accountId)
    return buildJsonObject {
        put("next", "confirm_deletion"); put("proof", proof)
        put("expiresAt", Instant.ofEpochMilli(now() + 10 * 60_000).toString())
    }
}

fun MemoServer.profileRoutes() {
    fun MemoServer.Call.versioned(): MemoServer.Account {
        val account = account()
        if ((body["expectedVersion"] as? JsonPrimitive)?.content?.toIntOrNull() != version(account)) {
            throw MemoServer.Failure(409, "version_conflict", "Your profile changed elsewhere. Try again.")
        }
        profiles.versions[account.id] = version(account) + 1
        return account
    }
    route("PUT", "profile") { call ->
        val name = call.body.text("displayName").trim().takeIf { it.isNotEmpty() && it.length <= 160 }
            ?: throw MemoServer.Failure(400, "invalid_name", "Enter a name.")
        val account = call.versioned()
        account.name = name
        profileOf(account)
    }
    route("PUT", "profile/avatar") { call ->
        val source = call.body.text("dataUrl")
        if (!source.startsWith("data:image/")) throw MemoServer.Failure(400, "invalid_image", "This photo can't be used.")
        val account = call.versioned()
        profiles.avatars[account.id] = source
        profileOf(account)
    }
    route("DELETE", "profile/avatar") { call ->
        val account = call.versioned()
        profiles.avatars.remove(account.id)
        profileOf(account)
    }
    route("POST", "account/deletion") { call ->
        val account = call.account()
        val proof = auth.proofs.remove(call.body.text("proof"))
        if (proof?.step != "confirm_deletion" || proof.accountId != account.id) throw MemoServer.Failure(403, "invalid_proof", "Start again.")
        val receipt = ProfileState.Receipt(call.body.text("requestId"), id(), id(), "pending")
        profiles.receipts[receipt.receiptId] = receipt
        accounts.remove(account)
        sessions.entries.removeIf { it.value == account.id }
        auth.refreshTokens.values.retainAll(sessions.keys)
        receiptOf(receipt, withToken = true)
    }
    route("POST", "account/deletion/status") { call ->
        val receipt = profiles.receipts[call.body.text("receiptId")]
        if (receipt == null || receipt.statusToken != call.body.text("statusToken") || call.body["install"] !is kotlinx.serialization.json.JsonObject) {
            throw MemoServer.Failure(404, "receipt_not_found", "This deletion can't be found.")
        }
        receiptOf(receipt, withToken = false)
    }
    route("POST", "feedback") { call ->
        val account = call.account()
        val message = call.body.text("message").trim().takeIf { it.isNotEmpty() }
            ?: throw MemoServer.Failure(400, "invalid_message", "Write a message.")
        profiles.feedback[call.body.text("requestId")] = account.id to message
        buildJsonObject { put("received", true) }
    }
}

private fun receiptOf(receipt: ProfileState.Receipt, withToken: Boolean): JsonElement = buildJsonObject {
    put("requestId", receipt.requestId); put("receiptId", receipt.receiptId); put("status", receipt.status)
    if (withToken) put("statusToken", receipt.statusToken)
}
