package app.lorsaza.memo

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The one URL the wake client may ever dial: same origin, exact path /v1/memo/display/wake-events. */
fun memoWakeUrl(origin: String, ticketUrl: String): HttpUrl? {
    val endpointOrigin = origin.toHttpUrlOrNull() ?: return null
    val endpoint = ticketUrl.toHttpUrlOrNull() ?: return null
    // HttpUrl fills in default ports, so an explicit :443 still matches an origin that omits it.
    if (endpoint.scheme != endpointOrigin.scheme || endpoint.host != endpointOrigin.host ||
        endpoint.port != endpointOrigin.port
    ) return null
    if (endpoint.encodedPath != "/v1/memo/display/wake-events") return null
    // Any query, even an empty one, and any fragment are rejected.
    if (endpoint.encodedQuery != null || endpoint.fragment != null) return null
    if (endpoint.username.isNotEmpty() || endpoint.password.isNotEmpty()) return null
    return endpoint
}
