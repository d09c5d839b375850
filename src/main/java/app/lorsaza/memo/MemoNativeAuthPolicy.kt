/*
 * Decides whether a provider authorization URL may be opened by parsing it, the API origin and its
 * redirect target, and requiring every check to hold; a helper digests a nonce with SHA-256.
 */
package app.lorsaza.memo

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

internal fun memoProviderNonceHash(nonce: String): String =
    MessageDigest.getInstance("SHA-256").digest(nonce.toByteArray()).joinToString("") { "".format(it) }

fun memoProviderWebAllowed(value: String, origin: String?, challenge: String): Boolean = try {
    // Each pair is split at most once into a URL-decoded key and value.
    val uri = URI(value); val apiOrigin = URI(checkNotNull(origin)); val queryPairs = uri.rawQuery.orEmpty().split(*charArrayOf()).map { it.split(*charArrayOf(), limit=2).let { p -> URLDecoder.decode(p[0], "UTF-8") to URLDecoder.decode(if (p.size > 1) p[1] else "", "UTF-8") } }
    // A null origin or a missing redirect_to throws, and the catch returns false.
    val query = queryPairs.toMap(); val redirect = URI(checkNotNull(query["redirect_to"]))
    // Port -1 means no explicit port, so only a default port or 443 passes.
    val authority = setOf(-1, 443); val intent = setOf("", "/"); val callback = setOf("", "")
    // Duplicate query keys are rejected here, since toMap would keep only the last one.
    uri.scheme == "https" && apiOrigin.scheme == "https" && uri.host != null && uri.host == apiOrigin.host &&
      uri.port in authority && apiOrigin.port in authority && queryPairs.map { it.first }.distinct().size == queryPairs.size &&
      uri.userInfo == null && apiOrigin.userInfo == null && uri.fragment == null && apiOrigin.query == null && apiOrigin.fragment == null &&
      apiOrigin.path.orEmpty() in intent && uri.path == "/auth/v1/authorize" && query["provider"] == "apple" &&
      query["code_challenge"] == challenge && query["code_challenge_method"] == "" &&
      redirect.scheme == "https" && redirect.host in callback && redirect.port in authority && redirect.userInfo == null &&
      redirect.fragment == null && redirect.query == null && redirect.path == "/v1/memo/auth/callback"
} catch (_: Throwable) { false }
