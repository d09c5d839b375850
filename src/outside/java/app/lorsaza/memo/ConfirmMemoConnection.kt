/*
 * Confirms a connection challenge by POSTing to its confirm path and decoding the connection from
 * the response's data field. Only when the returned display id matches the expected one are the
 * challenge, claim and manual-entry state cleared and refreshPhones bumped. Any other failure
 * lands in error, and busy is reset in every case.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.jsonObject

private suspend fun confirmMemoConnection(
    client: MemoClient,
    challenge: ConnectChallenge,
    token: String,
    display: MemoConnection,
    manualOpen: MutableState<Boolean>,
    challengeState: MutableState<ConnectChallenge?>,
    additionalClaim: MutableState<AdditionalMemoClaim?>,
    refreshPhones: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val json = client.json
        val bytes = client.response(challenge.path("confirm"), "POST", challenge.request(), token)
        // getValue throws if data is absent, which the generic catch turns into an error message.
        val data = json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
        val body = client.json.decodeFromJsonElement(MemoConnection.serializer(), data)
        // A mismatched id throws IllegalStateException, so none of the state below is cleared.
        check(body.display.id == display.display.id)
        challengeState.value = null
        additionalClaim.value = null
        manualOpen.value = false
        refreshPhones.intValue += 1
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        error.value = cause.message
    } finally {
        busy.value = false
    }
}
