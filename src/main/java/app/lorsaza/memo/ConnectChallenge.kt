/*
 * Pairs a pairing code with its verifier, building pairing-scoped request paths and a body
 * carrying the verifier.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonObject

internal data class ConnectChallenge(
    val code: MemoPairing,
    val verifier: String
) {
    fun path(action: String): String = "display/pairings/${code.id}/$action"

    fun request(): JsonObject = memoObject(
        "verifier" to verifier
    )
}
