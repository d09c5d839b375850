/*
 * Asks the server to cancel an abandoned pairing, sending the proof as the verifier, and quietly
 * ignores any failure.
 */
package app.lorsaza.memo

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

suspend fun abandonPairingRequest(client: MemoClient, abandoned: MemoPairing, proof: String) {
    try {
        val bytes = client.response(
            "display/pairings/${abandoned.id}/cancel", "POST", memoObject("verifier" to proof), null,
        )
        // The reply must be JSON with a data field; bad JSON or a missing key throws and is
        // ignored below.
        val data = client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
        client.json.decodeFromJsonElement(JsonObject.serializer(), data)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Cancelling is best effort; failures are ignored.
    }
}
