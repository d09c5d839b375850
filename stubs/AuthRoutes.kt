/*
 * The server's sign-in side: the provider config, email code challenges (codes go to an outbox the
 * tests read, and expire after ten minutes), single-use proofs between steps, passwords, profile
 * names, email changes, Google ID tokens and the OAuth code exchange, and sessions issued and
 * revoked. providerPage stands in for the provider's web page that the browser would show.
 */
package app.lorsaza.memo.stubs

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class AuthState {
    class Challenge(val purpose: String, val email: String, val code: String, val expiresAt: Long, val accountId: String?)
    class Proof(val step: String, val email: String, val accountId: String?, val password: String? = null)

    /** Every code sent, as (address, code), oldest first. */
    val outbox = mutableListOf<Pair<String, String>>()
    val challenges = mutableMapOf<String, Challenge>()
    val proofs = mutableMapOf<String, Proof>()
    /** Refresh token to its access token. */
    val refreshTokens = mutableMapOf<String, String>()
    /** Provider start challenge to its nonce, and OAuth code to (challenge, email). */
    val nonces = mutableMapOf<String, String>()
    val oauthCodes = mutableMapOf<String, Pair<String, String>>()
    val oauthChallenges = mutableSetOf<String>()
    /** The provider page the last OAuth start sent the browser to. */
    var page: String? = null
}

val MemoServer.auth: AuthState get() = areas.getOrPut("auth") { AuthState() } as AuthState

/** The last code sent to an address. */
fun MemoServer.lastCode(email: String): String = auth.outbox.last { it.first == email }.second

/** Ends every session of the account, as signing out elsewhere would. */
fun MemoServer.revokeSessions(email: String) {
    val id = accounts.first { it.email == email }.id
    sessions.entries.removeIf { it.value == id }
    auth.refreshTokens.values.retainAll(sessions.keys)
}

/** The provider's page: signs in the address and answers the app's callback, as the browser would land on it. */
fun MemoServer.providerPage(url: String, email: String): String {
    val query = URI(url).rawQuery.split('&').associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
    val challenge = query.getValue("code_challenge")
    check(challenge in auth.oauthChallenges)
    val code = id()
    auth.oauthCodes[code] = challenge to email
    // The redirect_to address in the page URL is not read. The answer is always the app's deep
    // link, with a new code tied to the challenge and the given email, and there is no consent
    // step.
    return "lorsaza-memo://auth/callback?code=$code"
}

fun MemoServer.authRoutes() {
    route("GET", "config") {
        buildJsonObject {
            put("google", true); put("apple", true)
            put("googleServerClientId", "memo-stub.apps.googleusercontent.com")
            put("providerAuthOrigin", url)
            put("commercialAuth", true); put("strictEmailAuth", true)
            put("memoBoardFilters", true); put("memoGroups", true); put("roomInvites", true)
            put("commercialOperations", true); put("screenReplacement", true)
            put("wakeStream", true)
            if (media.private) { put("memoPrivateMedia", true); put("memoMediaUploadOrigin", url) }
        }
    }
    route("GET", "account") { call -> profileOf(call.account()) }
    route("POST", "auth/challenges") { call ->
        val purpose = call.body.text("purpose")
        // Codes for the account's own address go to the signed-in account, whatever was typed.
        val signedIn = if (purpose in setOf("change_password", "change_email_current", "change_email_new", "account_deletion")) call.account() else null
        val email = if (purpose == "change_password" || purpose == "change_email_current" || purpose == "account_deletion") signedIn!!.email
        else call.body.text("email").lowercase()
        if (purpose == "change_email_new") {
            val current = auth.proofs.remove(call.body.text("currentEmailProof"))
            if (current?.step != "new_email" || current.accountId != signedIn!!.id) throw MemoServer.Failure(403, "invalid_proof", "Start again.")
            if (accounts.any { it.email == email }) throw MemoServer.Failure(409, "email_in_use", "This email is already in use.")
        }
        val code = (100000..999999).random().toString()
        val challengeId = id()
        auth.challenges[challengeId] = AuthState.Challenge(purpose, email, code, now() + 10 * 60_000, signedIn?.id)
        auth.outbox += email to code
        buildJsonObject { put("challengeId", challengeId); put("retryAfter", 60) }
    }
    route("POST", "auth/challenges/cancel") { call ->
        auth.challenges.remove(call.body.text("challengeId"))
        buildJsonObject { }
    }
    route("POST", "auth/challenges/verify") { call ->
        val challengeId = call.body.text("challengeId")
        val challenge = auth.challenges[challengeId] ?: throw MemoServer.Failure(400, "invalid_code", "Request a new code.")
        if (now() >= challenge.expiresAt) {
            auth.challenges.remove(challengeId)
            throw MemoServer.Failure(400, "code_expired", "This code has expired. Request a new one.")
        }
        if (call.body.text("code") != challenge.code) throw MemoServer.Failure(400, "invalid_code", "That code isn't right.")
        auth.challenges.remove(challengeId)
        val account = accounts.firstOrNull { it.email == challenge.email }
        when (challenge.purpose) {
            "email_sign_in" -> session(account ?: throw MemoServer.Failure(404, "account_not_found", "No account uses this email."))
            "email_registration" -> if (account != null) {
                throw MemoServer.Failure(409, "email_registered", "This email already has an account.")
            } else result("set_password", proof("set_password", challenge.email, null))
            "password_recovery" -> result("set_password", proof("set_password", challenge.email, account?.id ?: throw MemoServer.Failure(404, "account_not_found", "No account uses this email.")))
            "change_password" -> result("set_password", proof("set_password", challenge.email, challenge.accountId))
            "change_email_current" -> result("new_email", proof("new_email", challenge.email, challenge.accountId))
            "account_deletion" -> deletionProof(challenge)
            else -> result("commit_email", proof("commit_email", challenge.email, challenge.accountId))
        }
    }
    route("POST", "auth/password/set") { call ->
        val proof = auth.proofs.remove(call.body.text("proof"))?.takeIf { it.step == "set_password" }
            ?: throw MemoServer.Failure(403, "invalid_proof", "Start again.")
        val password = call.body.text("password")
        if (password.length < 8 || !password.all(Char::isLetterOrDigit) || password.none(Char::isLetter) || password.none(Char::isDigit)) {
            throw MemoServer.Failure(400, "weak_password", "Use at least 8 characters with letters and numbers only.")
        }
        if (call.body.text("confirmPassword") != password) throw MemoServer.Failure(400, "password_mismatch", "Passwords don’t match.")
        val account = proof.accountId?.let { id -> accounts.first { it.id == id } }
            ?: return@route result("complete_profile", proof("complete_profile", proof.email, null, password))
        account.password = password
        if (call.token == null) session(account) else result("updated")
    }
    route("POST", "auth/profile/complete") { call ->
        val proof = auth.proofs.remove(call.body.text("proof"))?.takeIf { it.step == "complete_profile" }
            ?: throw MemoServer.Failure(403, "invalid_proof", "Start again.")
        val account = MemoServer.Account(id(), proof.email)
        account.password = proof.password
        account.name = call.body.text("displayName")
        accounts += account
        session(account)
    }
    route("POST", "auth/email/change") { call ->
        val proof = auth.proofs.remove(call.body.text("proof"))?.takeIf { it.step == "commit_email" }
            ?: throw MemoServer.Failure(403, "invalid_proof", "Start again.")
        val account = call.account().takeIf { it.id == proof.accountId } ?: throw MemoServer.Failure(403, "invalid_proof", "Start again.")
        account.email = proof.email
        result("updated", email = proof.email)
    }
    route("POST", "auth/password/login") { call ->
        val account = accounts.firstOrNull { it.email == call.body.text("email").lowercase() }
        if (account?.password == null || account.password != call.body.text("password")) {
            throw MemoServer.Failure(401, "invalid_credentials", "Email or password is incorrect.")
        }
        session(account)
    }
    route("POST", "auth/logout") { call ->
        auth.refreshTokens.remove(call.body.text("refreshToken"))?.let { sessions.remove(it) }
        buildJsonObject { }
    }
    route("POST", "auth/native-start") { call ->
        val challenge = id()
        auth.nonces[challenge] = id()
        buildJsonObject { put("nonce", auth.nonces[challenge]); put("challenge", challenge) }
    }
    // The stand-in Credential Manager's token is {"email", "nonce"}: the nonce must be the SHA-256 hex of the one issued.
    route("POST", "auth/id-token") { call ->
        val nonce = auth.nonces.remove(call.body.text("challenge")) ?: throw MemoServer.Failure(401, "auth_error", "Start sign-in again.")
        // A Google ID token is a signed JWT. Here the token string is read as plain JSON, and only
        // its nonce is checked, with no check of signature, issuer, audience or expiry.
        val token = runCatching { Json.parseToJsonElement(call.body.text("token")).jsonObject }.getOrNull()
        val expected = MessageDigest.getInstance("SHA-256").digest(nonce.toByteArray()).joinToString("") { "%02x".format(it) }
        if (token == null || (token["nonce"] as? JsonPrimitive)?.content != expected) {
            throw MemoServer.Failure(401, "auth_error", "The identity could not be verified. Start sign-in again.")
        }
        providerResult((token.getValue("email") as JsonPrimitive).content)
    }
    route("POST", "auth/oauth-start") { call ->
        val challenge = call.body.text("challenge")
        auth.oauthChallenges += challenge
        val redirectTo = URLEncoder.encode("$url/v1/memo/auth/callback", "UTF-8")
        auth.page = "$url/auth/v1/authorize?provider=${call.body.text("provider")}&code_challenge=$challenge&code_challenge_method=S256&redirect_to=$redirectTo"
        buildJsonObject { put("url", auth.page) }
    }
    route("POST", "auth/oauth") { call ->
        val (challenge, email) = auth.oauthCodes.remove(call.body.text("code")) ?: throw MemoServer.Failure(401, "auth_error", "Start sign-in again.")
        val verified = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(call.body.text("verifier").toByteArray()))
        if (verified != challenge || !auth.oauthChallenges.remove(challenge)) throw MemoServer.Failure(401, "auth_error", "Start sign-in again.")
        providerResult(email)
    }
}

private fun MemoServer.proof(step: String, email: String, accountId: String?, password: String? = null): String =
    id().also { auth.proofs[it] = AuthState.Proof(step, email, accountId, password) }

private fun result(next: String, proof: String? = null, email: String? = null): JsonElement = buildJsonObject {
    put("next", next)
    proof?.let { put("proof", it) }
    email?.let { put("email", it) }
}

private fun MemoServer.session(account: MemoServer.Account): JsonElement {
    val access = id()
    val refresh = id()
    sessions[access] = account.id
    auth.refreshTokens[refresh] = access
    return buildJsonObject {
        put("next", "session")
        put("session", buildJsonObject {
            put("accessToken", access); put("refreshToken", refresh)
            put("user", buildJsonObject { put("id", account.id); put("email", account.email) })
        })
    }
}

/** A known address signs in; a new one names itself first. */
private fun MemoServer.providerResult(email: String): JsonElement =
    accounts.firstOrNull { it.email == email }?.let { session(it) }
        ?: buildJsonObject { put("next", "complete_profile"); put("proof", proof("complete_profile", email, null)); put("email", email) }
